/*
 * Fetches the content length of the first URL on a background thread and hands it to a
 * SizeCallback on the main thread, but only when it is positive.
 */
package unnamed

import android.os.AsyncTask
import java.net.HttpURLConnection
import java.net.URL

class FileSizeTask(private val callback: SizeCallback) : AsyncTask<String, Void, Int>() {
    /**
     * Starts at 0 and is set only after a connection succeeds, so a failed fetch on a fresh task
     * returns 0.
     */
    private var contentLength = 0

    override fun doInBackground(vararg params: String): Int {
        return fetchContentLength(*params)
    }

    override fun onPostExecute(result: Int?) {
        deliverContentLength(result)
    }

    private fun fetchContentLength(vararg params: String): Int {
        try {
            val url = URL(params[0])
            val urlConnection = url.openConnection()
            urlConnection.connect()
            // An unknown length comes back as -1 and is dropped later by the positive-length
            // check.
            contentLength = urlConnection.contentLength
            (urlConnection as? HttpURLConnection)?.disconnect()
        } catch (e: Exception) {
            // On failure the last known length is returned
        }
        return contentLength
    }

    private fun deliverContentLength(result: Int?) {
        // Zero, negative and null results are all dropped, so the callback runs only for a real
        // size.
        result?.takeIf { it > 0 }?.let {
            callback.onContentLength(it)

        }

    }

    interface SizeCallback {
        fun onContentLength(length: Int)
    }
}
