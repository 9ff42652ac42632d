package unnamed

/**
 * 类描述：显示全部视频
 */
data class ShowAllVideos(val showAll: String)
