package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Draws a view (a tab's web page) into a bitmap of the view's size, for the tab thumbnails.
 */
class ViewCapturer private constructor() {

    fun capture(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(
            view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return bitmap
    }

    companion object {
        private val instance = ViewCapturer()

        fun get(): ViewCapturer? = instance
    }
}
