package unnamed

/**
 * 类描述： 移除下载
 */
data class RemoveDownLoad(val id: Long, val position: Int)
