package unnamed

/**
 * 类描述： 删除视频进度事件
 */
data class RemoveVideoProgressEvent(var id: Long)
