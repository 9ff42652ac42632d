package unnamed

/**
 * 类描述： 移除下载
 */
data class RemoveDownloadEvent(val id: Long, val position: Int)
