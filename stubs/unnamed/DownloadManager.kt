// Stand-in for the PRDownloader-style downloader (not served by any registry here):
// DownloadManager.download(url, dir, fileName).build() makes a request whose start() fetches the url
// with HttpURLConnection on a background thread into File(dir, fileName). Listeners run on the main
// looper; progress is reported at each whole percent, and only when the server gives the length.
package unnamed

import android.content.Context
import android.os.Handler
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object DownloadManager {
    internal lateinit var mainHandler: Handler
    internal val running = CopyOnWriteArrayList<DownloadRequest>()

    fun init(context: Context) {
        mainHandler = Handler(context.mainLooper)
    }

    fun download(url: String, dirPath: String, fileName: String) = DownloadRequest.Builder(url, File(dirPath, fileName))

    fun cancelAll() {
        for (request in running) request.cancel()
    }
}

class BytesProgress(val currentBytes: Long, val totalBytes: Long)

class DownloadError

interface CompleteListener {
    fun onDownloadComplete()

    fun onError(error: DownloadError)
}

class DownloadRequest private constructor(private val url: String, private val file: File) {
    private var onStartOrResume: () -> Unit = {}
    private var onCancel: () -> Unit = {}
    private var onProgress: (BytesProgress) -> Unit = {}
    @Volatile private var cancelled = false
    @Volatile private var connection: HttpURLConnection? = null

    class Builder(private val url: String, private val file: File) {
        fun build() = DownloadRequest(url, file)
    }

    fun setOnStartOrResumeListener(listener: () -> Unit) = apply { onStartOrResume = listener }

    // Nothing here pauses a download, so this listener is never called.
    fun setOnPauseListener(listener: () -> Unit) = this

    fun setOnCancelListener(listener: () -> Unit) = apply { onCancel = listener }

    fun setOnProgressListener(listener: (BytesProgress) -> Unit) = apply { onProgress = listener }

    fun start(listener: CompleteListener) {
        DownloadManager.running.add(this)
        thread(name = "download") {
            try {
                fetch()
                post { listener.onDownloadComplete() }
            } catch (e: Exception) {
                file.delete()
                post { if (cancelled) onCancel() else listener.onError(DownloadError()) }
            } finally {
                DownloadManager.running.remove(this)
            }
        }
    }

    internal fun cancel() {
        cancelled = true
        // disconnect waits for a read in progress, so the caller (the main thread) does not wait for it
        thread(name = "download-cancel") { connection?.disconnect() }
    }

    private fun post(action: () -> Unit) {
        DownloadManager.mainHandler.post(action)
    }

    private fun fetch() {
        val http = URL(url).openConnection() as HttpURLConnection
        connection = http
        try {
            http.connectTimeout = 30000
            http.readTimeout = 30000
            if (http.responseCode !in 200..299) throw IOException("HTTP ${http.responseCode} for $url")
            val total = http.contentLengthLong
            file.parentFile?.mkdirs()
            post(onStartOrResume)
            http.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var lastPercent = -1L
                    while (true) {
                        if (cancelled) throw IOException("cancelled")
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        if (total > 0 && done * 100 / total != lastPercent) {
                            lastPercent = done * 100 / total
                            val progress = BytesProgress(done, total)
                            post { onProgress(progress) }
                        }
                    }
                }
            }
            if (cancelled) throw IOException("cancelled")
        } finally {
            http.disconnect()
        }
    }
}
