package unnamed

/**
 * 类描述： 评论信息
 */
data class RateEvent(val message: String)
