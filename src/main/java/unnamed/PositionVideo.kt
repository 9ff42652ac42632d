package unnamed

/**
 * 类描述： 进度事件
 */
data class PositionVideo(val pos: Int)
