package unnamed

/**
 * 类描述： 搜索请求数据
 */
data class SenSearch(val id: String, val text: String, val Web: String)
