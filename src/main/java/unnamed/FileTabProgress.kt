package unnamed

/**
 * 类描述： 文件切换点击
 */
data class FileTabProgress(val fileName: String)
