/*
 * Turns the WebView's raw touch stream into nested-scroll calls, so a coordinating parent can
 * react to the same drag. Each MOVE first offers its delta to the parent, then lets the WebView
 * scroll what is left, then reports the unscrolled remainder back. lastY and nestedOffsetY carry
 * state between the events of one gesture. The copied event is shifted by the accumulated offset,
 * so the WebView sees coordinates as if the view had not moved.
 */
package com.elvatra.downloader.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.ViewCompat

/**
 * A WebView that reports its vertical drags as nested scrolls, so the CoordinatorLayout
 * behaviors (the bottom bar that hides while scrolling) follow the page.
 */
class NestedWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {
    private var lastY = 0
    private var nestedOffsetY = 0
    private val offset = IntArray(2)
    private val consumed = IntArray(2)

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The copy is the one shifted and handed to the WebView, while ev stays untouched and
        // supplies the raw y.
        val event = MotionEvent.obtain(ev)
        // This is reset on every new gesture, so offsets from an earlier drag never shift a new
        // one.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) nestedOffsetY = 0
        event.offsetLocation(0f, nestedOffsetY.toFloat())
        val y = ev.y.toInt()
        val handled: Boolean
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                handled = super.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                offset[1] = 0
                consumed[1] = 0
                // Positive dy means the finger moved up. For example, lastY 300 and y 280 give dy
                // 20.
                var dy = lastY - y
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    dy -= consumed[1]
                    event.offsetLocation(0f, -offset[1].toFloat())
                    nestedOffsetY += offset[1]
                }
                // Subtracting the parent's offset keeps the next delta relative to where the view
                // now sits. Without it, a view moved by the parent would read that move as extra
                // drag.
                lastY = y - offset[1]
                val oldScrollY = scrollY
                handled = super.onTouchEvent(event)
                // Measured against dy, this splits the drag into what the page scrolled and the
                // leftover passed to the parent.
                val scrolled = scrollY - oldScrollY
                if (dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offset)) {
                    lastY -= offset[1]
                    nestedOffsetY += offset[1]
                }
            }
            else -> {
                // Any action other than DOWN and MOVE, including UP and CANCEL, ends the nested
                // scroll.
                stopNestedScroll()
                handled = super.onTouchEvent(event)
            }
        }
        // The obtained copy is recycled on every path, after the WebView has handled it.
        event.recycle()
        return handled
    }
}
