package unnamed

/**
 * 类描述： 下载  MP4 成功事件
 */
data class Mp4SuccessEvent(var id: Long, var success: String?)
