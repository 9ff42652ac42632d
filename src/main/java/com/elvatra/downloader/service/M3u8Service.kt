/*
 * Runs a foreground service that works through a static queue of video downloads one at a time,
 * each with its own Mp4DownloadTask. Both start commands and task callbacks go through
 * handleIntent: it removes a cancelled entry by id, stops the service when the queue is empty, and
 * otherwise starts the head unless it is already downloading. Each download has a notification
 * keyed by its vidId that shows percentage progress. On success or failure the entry and its tab
 * row are removed, EventBus events are posted, and handleIntent picks the next head.
 */
package com.elvatra.downloader.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.elvatra.downloader.R
import com.elvatra.downloader.entities.StateVideo
import com.elvatra.downloader.entities.VideoDownload
import org.greenrobot.eventbus.EventBus
import unnamed.AppUtils
import unnamed.DownloadFail
import unnamed.DownloadProgress
import unnamed.LinkFailEvent
import unnamed.M3u8SuccessEvent
import unnamed.Mp4DownloadTask
import unnamed.VideoDownloadAdapter

class M3u8Service : Service() {
    private var downloader: Mp4DownloadTask? = null
    private lateinit var notificationManager: NotificationManager
    private lateinit var nBuilder: NotificationCompat.Builder

    companion object {
        /**
         * All instances share this list, and getDownloads hands out the list itself, so outside
         * edits change the queue.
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
        val channelId = packageName
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "channelName", NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableVibration(false)
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }
        nBuilder = NotificationCompat.Builder(this, channelId)
        nBuilder.setOnlyAlertOnce(true).setSmallIcon(R.drawable.icons_download).setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_MAX).setSound(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntent(intent)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Resetting interrupted downloads to PENDING makes the next start command restart the head
        // instead of returning early.
        for (download in downloads) if (download.stateVideo == StateVideo.DOWNLOADING) download.stateVideo = StateVideo.PENDING
    }

    private fun handleIntent(intent: Intent?) {

        if (intent != null && intent.getBooleanExtra("IS_CANCEL", false)) {
            // Without the extra the id is 0L, which matches only an entry whose vidId is 0.
            val videoId = intent.getLongExtra("VIDEO_ID", 0L)
            try {
                for (download in downloads) if (download.vidId == videoId) {
                    // Only a running entry has a task to cancel; a pending entry is just taken out
                    // of the queue.
                    if (download.stateVideo == StateVideo.DOWNLOADING) downloader!!.cancelDownload()
                    removeDownload(videoId)
                }
            } catch (e: Exception) {
                Log.d("TAG_initService", e.toString())
            }
        }

        // If the cancelled entry was the head, the next entry is now at index 0 and gets started
        // below.
        if (downloads.isEmpty()) {
            stopSelf()
            return
        }

        Log.d("initNotify", "onCreate")

        // Returns when the head is already running, so start commands and callbacks do not start
        // the same entry twice.
        if (downloads[0].stateVideo == StateVideo.DOWNLOADING) {
            return
        }

        downloads[0].stateVideo = StateVideo.DOWNLOADING
        startDownload(downloads[0])
    }

    private fun startDownload(download: VideoDownload) {
        // Keying by vidId gives each video its own notification, which onProgress later updates in
        // place.
        val notificationId = toNotificationId(download.vidId)
        val fileName = AppUtils.formatTimestamp(download.vidId)
        updateNotification(notificationId, fileName, getString(R.string.service_downloading))
        startForeground(notificationId, nBuilder.build())
        downloader = Mp4DownloadTask(this, download.vidId, progressListener, download.webLink, download.link)
        downloader!!.execute(download.link)
    }

    private val progressListener = object : Mp4DownloadTask.DownloadCallback {

        override fun onProgress(id: Long, progress: Int) {
            val fileName = AppUtils.formatTimestamp(id)
            val notificationId = toNotificationId(id)
            // For example, progress 42 gives the downloading text followed by 42%.
            val notificationContentText = getString(R.string.service_downloading) + progress + "%"
            updateNotification(notificationId, fileName, notificationContentText)
            EventBus.getDefault().post(DownloadProgress(progress, id))
        }

        override fun onSuccess(id: Long) {
            val fileName = AppUtils.formatTimestamp(id)
            // A time-based id keeps the finished notice from replacing the per-video downloading
            // one.
            val notificationId = toNotificationId(System.currentTimeMillis())
            updateNotification(notificationId, fileName, getString(R.string.service_downloaded))
            // Removes by id rather than taking the head, then handleIntent starts whichever entry
            // is now first.
            removeDownload(id)
            completeDownload(id)
            handleIntent(null)
        }

        override fun onFailure(id: Long) {
            removeDownload(id)
            completeDownload(id)
            handleIntent(null)
            EventBus.getDefault().post(LinkFailEvent(id))
            EventBus.getDefault().post(DownloadFail())
        }

    }

    private fun completeDownload(id: Long) {
        // Unlike DownloadService, this removes the first tab row with the id, and it posts
        // M3u8SuccessEvent only when such a row exists.
        for (videoDownloadDb in VideoDownloadAdapter.downloadTabs) {
            if (videoDownloadDb.id == id) {
                // Breaking right after remove ends the for-each before it steps over the changed
                // list, which would throw ConcurrentModificationException.
                VideoDownloadAdapter.downloadTabs.remove(videoDownloadDb)
                EventBus.getDefault().post(M3u8SuccessEvent(id))
                break
            }
        }
    }

    private fun removeDownload(id: Long) {
        // Removes only the first entry with this id; the break serves the same purpose as in
        // completeDownload.
        for (videoDownload in downloads) if (videoDownload.vidId == id) {
            downloads.remove(videoDownload)
            break
        }
    }

    private fun updateNotification(notificationId: Int, fileName: String, text: String) {
        // The title is the formatted name alone, without the Video_ prefix and .mp4 suffix that
        // DownloadService adds.
        nBuilder.setContentTitle(fileName).setContentText(text)
        notificationManager.notify(notificationId, nBuilder.build())
    }

    /**
     * Subtracts a fixed offset, then toInt keeps only the low 32 bits, so two different ids can
     * still give the same notification id.
     */
    private fun toNotificationId(id: Long): Int = ((id - 1546275600000L).toInt())

}
