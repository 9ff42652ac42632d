package unnamed

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Checks off the main thread whether a resource a page loads is a video: its Content-Type starts with
 * "video/" or its path ends in .mp4. onUrlProcessed then runs on the main thread with the size
 * from Content-Length ("" when unknown) for a video, and with null for anything else.
 */
abstract class VideoUrlProcessor(
    private val activity: Activity,
    private val url: String,
    private val pageUrl: String,
    title: String
) {

    abstract fun onUrlProcessed(result: String?, link: String, page: String)

    fun start() {
        executor.execute {
            val result = checkVideo()
            activity.runOnUiThread { onUrlProcessed(result, url, pageUrl) }
        }
    }

    private fun checkVideo(): String? {
        val isMp4 = try {
            URL(url).path.lowercase().endsWith(".mp4")
        } catch (e: Exception) {
            return null
        }
        try {
            var connection = open("HEAD")
            if (connection.responseCode >= 400) {
                connection.disconnect()
                connection = open("GET")
            }
            val type = connection.contentType ?: ""
            val length = connection.contentLengthLong
            connection.disconnect()
            if (!isMp4 && !type.lowercase().startsWith("video/")) return null
            return if (length >= 0) length.toString() else ""
        } catch (e: Exception) {
            return if (isMp4) "" else null
        }
    }

    private fun open(method: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.setRequestProperty("Referer", pageUrl)
        return connection
    }

    companion object {
        // A page loads many resources: a few threads check them in turn.
        private val executor = Executors.newFixedThreadPool(3)
    }
}
