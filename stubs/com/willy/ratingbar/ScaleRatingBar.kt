// Stand-in for willy's SimpleRatingBar (com.willy.ratingbar, not served by any registry here):
// a row of five stars drawn on the canvas; a tap on the n-th star sets the rating to n and tells
// the OnRatingChangeListener (fromUser = true).
package com.willy.ratingbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

open class BaseRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    fun interface OnRatingChangeListener {
        fun onRatingChange(ratingBar: BaseRatingBar, rating: Float, fromUser: Boolean)
    }

    private var rating = 0f
    private var listener: OnRatingChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val star = Path()

    fun setOnRatingChangeListener(listener: OnRatingChangeListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val starSize = (40 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(starSize * STARS, widthMeasureSpec), resolveSize(starSize, heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (event.action == MotionEvent.ACTION_UP && width > 0) {
            // The rating is always a whole star here, with no step size: a tap at x = 230 on a
            // 500-pixel-wide bar gives 230 * 5 / 500 = 2, so the rating is 3.
            rating = (event.x * STARS / width).toInt().coerceIn(0, STARS - 1) + 1f
            invalidate()
            listener?.onRatingChange(this, rating, true)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cell = width / STARS.toFloat()
        val outer = min(cell, height.toFloat()) * 0.45f
        for (i in 0 until STARS) {
            star.reset()
            // Ten points, alternating outer and inner radius, starting at the top.
            for (p in 0 until 10) {
                val r = if (p % 2 == 0) outer else outer * 0.4f
                val angle = Math.PI * (p / 5.0 - 0.5)
                val x = cell * (i + 0.5f) + r * cos(angle).toFloat()
                val y = height / 2f + r * sin(angle).toFloat()
                if (p == 0) star.moveTo(x, y) else star.lineTo(x, y)
            }
            star.close()
            paint.color = if (i < rating) FILLED else EMPTY
            canvas.drawPath(star, paint)
        }
    }

    private companion object {
        /**
         * The star count is fixed at five and the XML attributes are ignored, unlike the library,
         * which reads the number of stars from its attributes.
         */
        const val STARS = 5
        val FILLED = Color.parseColor("#FFC107")
        val EMPTY = Color.parseColor("#D0D0D0")
    }
}

class ScaleRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseRatingBar(context, attrs)
