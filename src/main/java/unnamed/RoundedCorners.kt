/*
 * Extension helpers turn four corner radii into geometry. readCornersHolder reads the radii from
 * styled attributes, addRoundedRect and addCornerRadii add a rounded rectangle to a Path, and
 * setRoundedOutline installs a RoundedOutlineProvider built from the same corners.
 */
package unnamed

import android.content.res.TypedArray
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import androidx.annotation.StyleableRes

fun View.setRoundedOutline(cornersHolder: CornersHolder) {
    // Outline providers need API 21; on older versions the view is left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        outlineProvider = RoundedOutlineProvider(cornersHolder)
    }
}

fun Path.addRoundedRect(rectF: RectF, cornersHolder: CornersHolder) {
    addCornerRadii(
        rectF,
        cornersHolder.topLeftCornerRadius,
        cornersHolder.topRightCornerRadius,
        cornersHolder.bottomRightCornerRadius,
        cornersHolder.bottomLeftCornerRadius
    )
}

fun Path.addCornerRadii(
    rectF: RectF,
    topLeftRadius: Float,
    topRightRadius: Float,
    bottomRightRadius: Float,
    bottomLeftRadius: Float
) {
    // Each corner gets equal x and y radii, in the clockwise top-left, top-right, bottom-right,
    // bottom-left order that addRoundRect expects.
    addRoundRect(
        rectF, floatArrayOf(
            topLeftRadius, topLeftRadius, // Top Left
            topRightRadius, topRightRadius, // Top Right
            bottomRightRadius, bottomRightRadius, // Bottom Right
            bottomLeftRadius, bottomLeftRadius  // Bottom Left
        ), // Direction
        Path.Direction.CW
    )
}

fun TypedArray.readCornersHolder(
    @StyleableRes allCornersRadius: Int,
    @StyleableRes topLeftRadius: Int,
    @StyleableRes topRightRadius: Int,
    @StyleableRes bottomRightRadius: Int,
    @StyleableRes bottomLeftRadius: Int
): CornersHolder {
    // A missing per-corner attribute falls back to the all-corners radius, and that one falls back
    // to 0.
    val defaultRadius = getDimension(allCornersRadius, 0f)
    return CornersHolder(
        getDimension(topLeftRadius, defaultRadius),
        getDimension(topRightRadius, defaultRadius),
        getDimension(bottomRightRadius, defaultRadius),
        getDimension(bottomLeftRadius, defaultRadius)
    )
}
