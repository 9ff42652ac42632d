package unnamed

/**
 * 类描述： 连接失败事件
 */
data class LinkFailEvent(val id: Long)
