// Stand-in for mobile-ffmpeg's FFmpeg executor and FFprobe (not served by any registry here): runs
// Debian's /usr/bin/ffmpeg and /usr/bin/ffprobe. ffmpeg gets the caller's arguments after
// "-nostdin -nostats -progress pipe:1"; each progress out_time reaches Config's statistics callback
// as FfmpegProgress (ms) on the calling thread. A cancelled run returns 255, as mobile-ffmpeg does.
package unnamed

import android.util.Log
import java.io.IOException
import com.arthenica.mobileffmpeg.Config

interface ConfigCallback {
    fun apply(statistics: FfmpegProgress)
}

class FfmpegProgress(private val time: Long) {
    fun getTime(): Long = time
}

class MediaInformation(private val duration: Long?) {
    fun getDuration(): Long? = duration
}

object FfmpegExecutor {
    private const val CANCEL = 255
    private val keyValue = Regex("[a-z0-9_]+=.*")
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false
    @Volatile private var lastReturnCode = 0

    fun execute(arguments: Array<String>): Int {
        cancelled = false
        val ffmpeg = ProcessBuilder(listOf("/usr/bin/ffmpeg", "-nostdin", "-nostats", "-progress", "pipe:1") + arguments)
            .redirectErrorStream(true)
            .start()
        process = ffmpeg
        try {
            ffmpeg.inputStream.bufferedReader().forEachLine { line ->
                if (line.startsWith("out_time_us=")) {
                    val micros = line.substringAfter('=').toLongOrNull()
                    if (micros != null) Config.statisticsCallback?.apply(FfmpegProgress(micros / 1000))
                } else if (!line.matches(keyValue)) {
                    Log.d("ffmpeg", line)
                }
            }
        } catch (e: IOException) {
            // cancel() closes the output as it destroys the process.
            if (!cancelled) throw e
        }
        val code = try {
            ffmpeg.waitFor()
        } catch (e: InterruptedException) {
            ffmpeg.destroy()
            cancelled = true
            CANCEL
        }
        process = null
        lastReturnCode = if (cancelled) CANCEL else code
        return lastReturnCode
    }

    fun getMediaInformation(path: String): MediaInformation? {
        val ffprobe = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
            "-of", "default=noprint_wrappers=1:nokey=1", path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val seconds = ffprobe.inputStream.bufferedReader().readText().trim()
        if (ffprobe.waitFor() != 0) return null
        return MediaInformation(seconds.toDoubleOrNull()?.let { (it * 1000).toLong() })
    }

    fun getLastReturnCode(): Int = lastReturnCode

    fun cancel() {
        cancelled = true
        // Forcibly: Debian's ffmpeg does not heed SIGTERM while it waits on the network.
        process?.destroyForcibly()
    }
}
