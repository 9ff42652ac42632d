package unnamed

import com.elvatra.downloader.entities.InfoVideo

/**
 * 类描述： 下载列表
 */
data class DownloadListEvent(val videos: ArrayList<InfoVideo>, val tabId: String)
