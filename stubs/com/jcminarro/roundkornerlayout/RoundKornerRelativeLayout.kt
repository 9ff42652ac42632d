// Stand-in for RoundKornerLayouts' RoundKornerRelativeLayout (com.jcminarro, not served by any
// registry here): a RelativeLayout whose drawing and children are clipped to rounded corners by the
// project's own unnamed.RoundedClipper; radii come from the attributes in res/values/attrs.xml
// (corner_radius for all corners, top_left_corner_radius etc. for one).
package com.jcminarro.roundkornerlayout

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.elvatra.downloader.R
import unnamed.RoundedClipper
import unnamed.readCornersHolder
import unnamed.setRoundedOutline

class RoundKornerRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    private val clipper: RoundedClipper

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RoundKornerRelativeLayout, 0, 0)
        val cornersHolder = array.readCornersHolder(
            R.styleable.RoundKornerRelativeLayout_corner_radius,
            R.styleable.RoundKornerRelativeLayout_top_left_corner_radius,
            R.styleable.RoundKornerRelativeLayout_top_right_corner_radius,
            R.styleable.RoundKornerRelativeLayout_bottom_right_corner_radius,
            R.styleable.RoundKornerRelativeLayout_bottom_left_corner_radius
        )
        array.recycle()
        clipper = RoundedClipper(cornersHolder)
        setRoundedOutline(cornersHolder)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipper.setSize(w, h)
    }

    override fun draw(canvas: Canvas) = clipper.clipAndDraw(canvas) { super.draw(it) }

    override fun dispatchDraw(canvas: Canvas) = clipper.clipAndDraw(canvas) { super.dispatchDraw(it) }
}
