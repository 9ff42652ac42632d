package unnamed

/**
 * 类描述： 搜索请求数据
 */
data class SearchRequest(val id: String, val text: String, val web: String)
