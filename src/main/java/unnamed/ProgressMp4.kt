package unnamed

/**
 * 类描述： Mp4 下载进度
 */
data class ProgressMp4(var id: Long, var pro: Int)
