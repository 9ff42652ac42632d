package unnamed

import com.elvatra.downloader.entities.InfoVideo

/**
 * 类描述： 下载列表
 */
data class ListDownLoad(val list: ArrayList<InfoVideo>, val id: String)
