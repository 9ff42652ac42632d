package unnamed

/**
 * 类描述： 显示广告
 */
data class ShowAds(val show: String)
