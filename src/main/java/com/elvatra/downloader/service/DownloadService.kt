/*
 * Runs a foreground service that downloads queued videos one at a time through
 * DownloadManagerWrapper. The companion list is a queue that every instance shares. Each start
 * command goes through handleIntent, which handles a cancel, stops the service when the queue is
 * empty, or starts the head if it is not already downloading. The wrapper's callbacks post
 * EventBus events, drop the head and its tab row, and call handleIntent again to move on to the
 * next entry.
 */
package com.elvatra.downloader.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.elvatra.downloader.R
import com.elvatra.downloader.entities.StateVideo
import com.elvatra.downloader.entities.VideoDownload
import org.greenrobot.eventbus.EventBus
import unnamed.AppUtils
import unnamed.BadgersProgress
import unnamed.DownloadManagerWrapper
import unnamed.DownloadFail
import unnamed.FileTabProgress
import unnamed.LinkFailEvent
import unnamed.M3u8SuccessEvent
import unnamed.Mp4Progress
import unnamed.VideoDownloadAdapter

class DownloadService : Service() {
    private var downloader: DownloadManagerWrapper? = null
    /**
     * Name text of the entry being downloaded. startDownload sets it and onFinished reuses it for
     * the finished notice, since that callback only gets an id.
     */
    var fileName = ""
        private set
    private lateinit var notificationManager: NotificationManager
    /**
     * Every notification shares one builder, so each updateNotification overwrites the previous
     * title and text before building.
     */
    private lateinit var nBuilder: NotificationCompat.Builder

    companion object {
        /**
         * Static, so the queue outlives any one service instance. getDownloads returns this same
         * list, not a copy, so callers' edits change the queue directly.
         */
        private val downloads = ArrayList<VideoDownload>()
        fun getDownloads(): ArrayList<VideoDownload> {
            return downloads
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        setupNotificationChannel()
    }

    private fun setupNotificationChannel() {
        // The package name serves as the channel id. Channels exist only from API 26, so older
        // versions use the builder without creating one.
        val channelId = packageName
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "channelName", NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableVibration(false)
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }
        nBuilder = NotificationCompat.Builder(this, channelId)
        // setOnlyAlertOnce keeps repeated notify calls on the same id from alerting again.
        nBuilder.setOnlyAlertOnce(true).setSmallIcon(R.drawable.icons_download).setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_MAX).setSound(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntent(intent)
        // With START_NOT_STICKY, a service the system kills is not recreated unless a new start
        // intent arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Resetting an interrupted download to PENDING means the next handleIntent sees a head
        // that is not DOWNLOADING and starts it again.
        for (download in downloads) {
            if (download.stateVideo == StateVideo.DOWNLOADING) {
                download.stateVideo = StateVideo.PENDING
            }
        }
    }

    private fun handleIntent(intent: Intent?) {
        // A cancel intent empties the whole queue and the tab rows first, so the empty check below
        // then stops the service.
        if (intent != null && intent.getBooleanExtra("IS_CANCEL", false)) {
            clearDownloads()
            downloader?.cancel()
        }

        if (downloads.isEmpty()) {
            stopSelf()
            return
        }

        // A repeated start command while the head is running returns here, so the same entry is
        // not started twice.
        if (downloads[0].stateVideo == StateVideo.DOWNLOADING) {
            return
        }

        downloads[0].stateVideo = StateVideo.DOWNLOADING
        startDownload(downloads[0])
    }

    private fun startDownload(download: VideoDownload) {
        // The argument is fixed, so the downloading notice always uses the same id.
        val notificationId = toNotificationId(1L)
        fileName = AppUtils.formatTimestamp(download.vidId)
        updateNotification(notificationId, fileName, getString(R.string.service_downloading))
        startForeground(notificationId, nBuilder.build())
        // The new wrapper replaces the previous one, so cancel in handleIntent reaches only the
        // current download.
        downloader = DownloadManagerWrapper(this, progressListener)
        downloader?.download(downloads[0].link, downloads[0].vidId, downloads[0].nameVideo)
    }

    private val progressListener = object : DownloadManagerWrapper.DownloadListener {
        override fun onProgress(id: Long, progress: Long) {
            // MP4 progress is posted under the download's id, the id of its dialog and row.
            EventBus.getDefault().post(Mp4Progress(id, progress.toInt()))
        }

        override fun onFinished(id: Long) {
            // A time-based id gives the finished notice its own notification instead of replacing
            // the downloading one.
            val notificationId = toNotificationId(System.currentTimeMillis())
            updateNotification(notificationId, fileName, getString(R.string.service_downloaded))
            // Only the finished head leaves the queue; handleIntent then starts the next, or stops.
            downloads.removeFirstOrNull()
            completeDownload(id)
            handleIntent(null)
        }

        override fun onError(id: Long) {
            downloads.removeFirstOrNull()
            completeDownload(id)
            handleIntent(null)
            // Failure runs the same cleanup as success and then also posts the two failure events.
            EventBus.getDefault().post(LinkFailEvent(id))
            EventBus.getDefault().post(DownloadFail())
        }
    }

    private fun completeDownload(id: Long) {
        // Rows are added at the front, so the oldest row with the id belongs to the head.
        VideoDownloadAdapter.downloadTabs.lastOrNull { it.id == id }?.let { VideoDownloadAdapter.downloadTabs.remove(it) }
        EventBus.getDefault().post(M3u8SuccessEvent(id))
    }

    private fun clearDownloads() {
        downloads.clear()
        VideoDownloadAdapter.downloadTabs.clear()
        EventBus.getDefault().post(FileTabProgress("show_down"))
        // The tab list was just cleared, so the posted size is always 0.
        EventBus.getDefault().post(BadgersProgress(VideoDownloadAdapter.downloadTabs.size))
    }

    private fun updateNotification(notificationId: Int, fileName: String, text: String) {
        // For a name abc the title becomes Video_abc.mp4.
        nBuilder.setContentTitle("Video_${fileName}.mp4").setContentText(text)
        notificationManager.notify(notificationId, nBuilder.build())
    }

    private fun toNotificationId(id: Long): Int = ((id - 1546275600000L).toInt())

}
