package unnamed

import android.media.MediaPlayer
import android.os.AsyncTask
import java.net.URL

/**
 * Delivers a media duration in milliseconds as a string; nothing when the media cannot be prepared.
 */
class DurationTask(private val callback: DurationCallback) : AsyncTask<String?, Void?, String?>() {

    override fun doInBackground(vararg urlStr: String?): String? {
        return fetchDuration(*urlStr)
    }

    override fun onPostExecute(durationString: String?) {
        deliverDuration(durationString)
    }

    private fun fetchDuration(vararg urlStr: String?): String? {
        // A malformed address throws here, before any player is created.
        val videoURL = URL(urlStr[0]).toString()
        return readDuration(videoURL)?.toString()
    }

    private fun deliverDuration(durationString: String?) {
        // A media that could not be prepared has no duration to show.
        durationString?.let { callback.onDurationReady(it) }
    }

    private fun readDuration(videoURL: String?): Int? {
        val mp = MediaPlayer()
        try {
            mp.reset()
            mp.setDataSource(videoURL)
            mp.prepare()
        } catch (e: Exception) {
            // An unprepared player has no duration: none is read, and the player is let go.
            mp.release()
            return null
        }
        val duration = mp.duration
        mp.release()
        return duration
    }

    interface DurationCallback {
        fun onDurationReady(duration: String)
    }
}
