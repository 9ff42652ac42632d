package unnamed

/**
 * Corner radius dimensions in pixels
 */
data class CornersHolder(
    val topLeftCornerRadius: Float,
    val topRightCornerRadius: Float,
    val bottomRightCornerRadius: Float,
    val bottomLeftCornerRadius: Float
)
