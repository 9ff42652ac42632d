package unnamed

/**
 * 类描述： 直接请求的 url
 */
data class UrlRequest(val tabId: String, val url: String)
