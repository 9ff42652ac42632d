package unnamed

/**
 * 类描述： item 点击事件事件
 */
data class ItemClickEvent(val position: Int)
