package unnamed

/**
 * 类描述： 直接请求的 url
 */
data class SenUrl(val id: String, val text: String)
