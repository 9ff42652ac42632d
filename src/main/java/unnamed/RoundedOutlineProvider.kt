/*
 * Gives a view an outline that matches its rounded corners. The outline is rebuilt from the view's
 * measured size on each request, so shadows and outline clipping follow the radii.
 */
package unnamed

import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutlineProvider(private val cornersHolder: CornersHolder) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val rect = RectF(0f, 0f, view.measuredWidth.toFloat(), view.measuredHeight.toFloat())
        Path().apply {
            addRoundedRect(rect, cornersHolder)
            close()
        }.also {
            outline.setConvexPath(it)
        }
    }
}
