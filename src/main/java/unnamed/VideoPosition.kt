package unnamed

/**
 * 类描述： 进度事件
 */
data class VideoPosition(val pos: Int)
