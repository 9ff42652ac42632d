package unnamed

/**
 * 类描述： Mp4 下载进度
 */
data class Mp4Progress(var id: Long, var pro: Int)
