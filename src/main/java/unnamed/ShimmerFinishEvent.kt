package unnamed

/**
 * 类描述： 动画结束事件
 */
data class ShimmerFinishEvent(val s: String)
