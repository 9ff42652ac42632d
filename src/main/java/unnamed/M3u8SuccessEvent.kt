package unnamed

/**
 * 类描述： 下载 M3u8 成功事件
 */
data class M3u8SuccessEvent(val id: Long)
