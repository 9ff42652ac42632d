/*
 * Clips drawing on a Canvas to a rectangle whose four rounded corners come from a CornersHolder.
 * setSize rebuilds the shared Path and must run before clipAndDraw; otherwise the path is empty
 * and nothing is drawn.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF

class RoundedClipper(private val cornersHolder: CornersHolder) {

    private val path = Path()
    private var bounds = RectF(0f, 0f, 0f, 0f)

    fun getTopLeftRadius() = cornersHolder.topLeftCornerRadius

    fun getTopRightRadius() = cornersHolder.topRightCornerRadius

    fun getBottomRightRadius() = cornersHolder.bottomRightCornerRadius

    fun getBottomLeftRadius() = cornersHolder.bottomLeftCornerRadius

    fun clipAndDraw(canvas: Canvas, drawFunction: (Canvas) -> Unit) {
        val save = canvas.save()
        canvas.clipPath(path)
        drawFunction.invoke(canvas)
        // Restoring to the saved count undoes the clip, along with any saves the draw function
        // left open.
        canvas.restoreToCount(save)
    }

    fun setSize(width: Int, height: Int) {
        bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        updatePath()
    }

    private fun updatePath() {
        path.reset()
        path.addCornerRadii(bounds, getTopLeftRadius(), getTopRightRadius(), getBottomRightRadius(), getBottomLeftRadius())
        path.close()
    }
}
