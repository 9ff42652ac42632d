/*
 * Lists detected videos in a RecyclerView and starts a download when a row's download text is
 * tapped. Links containing .m3u8 are queued on M3u8Service and all others on DownloadService. Both
 * paths add a PENDING VideoDownload keyed by the tap timestamp, start the service, show a progress
 * dialog, put a TabProgressView at the front of the shared downloadTabs list, and post EventBus
 * events for the tab and the badge count. Binding a row loads its thumbnail with Glide and, for
 * direct files, requests the file size, using the view tag to ignore sizes reported for a row's
 * earlier link.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvatra.downloader.R
import com.elvatra.downloader.entities.InfoVideo
import com.elvatra.downloader.entities.StateVideo
import com.elvatra.downloader.entities.TabProgressView
import com.elvatra.downloader.entities.VideoDownload
import com.elvatra.downloader.service.DownloadService
import com.elvatra.downloader.service.M3u8Service
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.EventBus

class VideoDownloadAdapter(private val callback: Callback) : RecyclerView.Adapter<VideoDownloadAdapter.VideoViewHolder>() {
    /**
     * Replaced as a whole by setVideos; onBindViewHolder indexes into it by position.
     */
    private val listVideo = ArrayList<InfoVideo>()

    companion object {
        // Shared by every adapter instance for the life of the process, with the newest tab at
        // index 0; its size is posted as the badge count.
        val downloadTabs = ArrayList<TabProgressView>()
    }

    /**
     * Called after every tap, once the download is queued and the events are posted.
     */
    interface Callback {
        fun onActionTriggered()
    }
    /**
     * Copies the items, so later changes to the caller's list only show after the next call; every
     * row is redrawn.
     */
    fun setVideos(list: ArrayList<InfoVideo>) {
        listVideo.clear()
        listVideo.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_download, parent, false)
        // Sets the placeholder at creation, and bindData sets it again on every bind.
        Glide.with(parent.context)
            .load(R.drawable.video_thumb_default)
            .into(view.findViewById<ImageView>(R.id.imvIconDown))
        return VideoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listVideo.size
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val video = listVideo[position]
        // The row title is the videoId formatted by AppUtils.formatTimestamp, not taken from the
        // link.
        holder.bindData(AppUtils.formatTimestamp(video.videoId), video.link)

        holder.itemView.findViewById<TextView>(R.id.txtDownPop).setOnClickListener {
            // Taken fresh on each tap, and then used as the queued download's id, the dialog id
            // and the tab id.
            val currentTime = System.currentTimeMillis()

            // A .m3u8 anywhere in the link, including in its query string, sends the tap to the
            // playlist service.
            if (video.link.contains(".m3u8")) {
                downloadM3u8(holder.itemView.context, video, currentTime)
            } else {
                downloadFile(holder.itemView.context, video, currentTime)
            }

            callback.onActionTriggered()
        }
    }

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), HasItemView {
        override fun getItemView(): View {
            return itemView
        }

        fun bindData(title: String, link: String) {
            // The link bound last; a size that comes back for an earlier one is not shown.
            itemView.tag = link
            val txtTitle = itemView.findViewById<TextView>(R.id.txtTitleDown)
            txtTitle.text = "Video_$title.mp4"

            Glide.with(itemView.context)
                .load(R.drawable.video_thumb_default)
                .into(itemView.findViewById<ImageView>(R.id.imvIconDown))

            // Playlists keep the placeholder and show an empty size, because no size request is
            // made for them.
            if (link.contains(".m3u8")) {
                Glide.with(itemView.context)
                    .load(R.drawable.video_thumb_default)
                    .into(itemView.findViewById<ImageView>(R.id.imvIconDown))
                itemView.findViewById<TextView>(R.id.txtSizeDown).text = ""
            } else {
                Glide.with(itemView.context)
                    .load(link)
                    .thumbnail(Glide.with(itemView.context).load(link))
                    .into(itemView.findViewById<ImageView>(R.id.imvIconDown))

                val sizeTask = FileSizeTask(object : FileSizeTask.SizeCallback {
                    override fun onContentLength(size: Int) {
                        if (itemView.tag != link) return
                        // Integer division by 1024000: a size of 2048000 gives 2, shown as 2MB;
                        // 512000 gives 0, so it shows 512000/1024 = 500KB; 1500000 truncates to
                        // 1MB.
                        val sizeMb = size / 1024000
                        if (sizeMb < 1) {
                            itemView.findViewById<TextView>(R.id.txtSizeDown).text = "${size / 1024}KB"
                        } else {
                            itemView.findViewById<TextView>(R.id.txtSizeDown).text = "${sizeMb}MB"
                        }
                    }
                })
                // Runs on every bind, so a row scrolled back into view asks for the size again.
                sizeTask.execute(link)
            }
        }
    }
    /**
     * The entry is added to DownloadService's shared list before the service starts, so it is
     * queued when the service runs.
     */
    private fun downloadFile(context: Context, video: InfoVideo, timeStamp: Long) {
        val formattedTime = AppUtils.formatTimestamp(timeStamp)
        val url = video.link
        DownloadService.getDownloads().add(
            VideoDownload(
                timeStamp,
                url,
                StateVideo.PENDING,
                formattedTime,
                video.webDownload
            )
        )

        // A failed start is only logged; the PENDING entry stays queued, and the dialog, tab and
        // events still follow.
        try {
            context.startService(Intent(context, DownloadService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The dialog and the tab take the queued download's id, the tap timestamp, as playlist
        // downloads do.
        DownloadProgressDialog(context)
            .configure(url, timeStamp, formattedTime, "downloadInternet")
            .show()

        // The tab is added before posting, so BadgersProgress carries the new count, for example 3
        // after a third tap.
        addDownloadTab(timeStamp, video)
        EventBus.getDefault().post(FileTabProgress("show_down"))
        EventBus.getDefault().post(BadgersProgress(downloadTabs.size))
    }

    /**
     * Works like downloadFile, but uses M3u8Service's list and service.
     */
    private fun downloadM3u8(context: Context, video: InfoVideo, timeStamp: Long) {
        val formattedTime = AppUtils.formatTimestamp(timeStamp)
        val url = video.link
        M3u8Service.getDownloads().add(
            VideoDownload(
                timeStamp,
                url,
                StateVideo.PENDING,
                formattedTime,
                video.webDownload
            )
        )

        try {
            context.startService(Intent(context, M3u8Service::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Formats the same timestamp again, so the text matches formattedTime.
        DownloadProgressDialog(context)
            .configure(url, timeStamp, AppUtils.formatTimestamp(timeStamp), "downloadInternet")
            .show()

        addDownloadTab(timeStamp, video)
        EventBus.getDefault().post(FileTabProgress("show_down"))
        EventBus.getDefault().post(BadgersProgress(downloadTabs.size))
    }

    /**
     * Inserts at index 0 so the newest download comes first; the name is the formatted timestamp
     * plus .mp4, and the last flag starts false.
     */
    private fun addDownloadTab(timeStamp: Long, video: InfoVideo) {
        downloadTabs.add(
            0,
            TabProgressView(AppUtils.formatTimestamp(timeStamp) + ".mp4", video.link, timeStamp, false)
        )
    }

}
