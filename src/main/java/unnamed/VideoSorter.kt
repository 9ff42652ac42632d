package unnamed

import com.elvatra.downloader.entities.DetailVideo
import com.elvatra.downloader.entities.InfoVideo

/**
 * Newest first: finished videos by their own order (date), found videos by their id, which is
 * the time they were found.
 */
object VideoSorter {

    @JvmName("sortDetailVideos")
    fun sort(list: ArrayList<DetailVideo>) {
        list.sort()
    }

    @JvmName("sortInfoVideos")
    fun sort(list: ArrayList<InfoVideo>) {
        list.sortByDescending { it.videoId }
    }
}
