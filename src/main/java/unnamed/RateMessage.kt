package unnamed

/**
 * 类描述： 评论信息
 */
data class RateMessage(val message: String)
