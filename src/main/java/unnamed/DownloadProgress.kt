package unnamed

/**
 * 描述 ： 下载进度提示
 */
class DownloadProgress(val pro: Int, val id: Long)
