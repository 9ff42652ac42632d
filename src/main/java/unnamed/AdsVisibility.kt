package unnamed

/**
 * 类描述： 显示广告
 */
data class AdsVisibility(val show: String)
