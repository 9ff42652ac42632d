package unnamed

import android.media.MediaPlayer
import android.os.AsyncTask
import java.net.URL

/**
 * Delivers a media duration in milliseconds as a string.
 */
class DurationTask(private val callback: DurationCallback) : AsyncTask<String?, Void?, String?>() {

    override fun doInBackground(vararg urlStr: String?): String {
        return fetchDuration(*urlStr)
    }

    override fun onPostExecute(durationString: String?) {
        deliverDuration(durationString)
    }

    private fun fetchDuration(vararg urlStr: String?): String {
        // A malformed address throws here, before any player is created.
        val videoURL = URL(urlStr[0]).toString()
        return readDuration(videoURL).toString()
    }

    private fun deliverDuration(durationString: String?) {
        // fetchDuration always returns a string, so this assertion holds.
        callback.onDurationReady(durationString!!)
    }

    private fun readDuration(videoURL: String?): Int {
        val mp = MediaPlayer()
        try {
            mp.reset()
            mp.setDataSource(videoURL)
            mp.prepare()
        } catch (e: Exception) {
            // Preparation errors are ignored; the player reports its duration as is
        }
        // Read even when prepare failed, so the value reflects whatever state the player reached.
        return mp.duration
    }

    interface DurationCallback {
        fun onDurationReady(duration: String)
    }
}
