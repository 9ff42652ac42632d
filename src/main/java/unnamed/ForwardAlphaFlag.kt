package unnamed

/**
 * 类描述： 前进比例，透明度数据标志
 */
data class ForwardAlphaFlag(val enabled: Boolean)
