package unnamed

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import com.arthenica.mobileffmpeg.Config
import java.io.File
import java.math.BigDecimal

/**
 * Copies the stream at params[0] into an MP4 under VideoDownload with ffmpeg, and reports progress
 * to the callback as 0-100.
 */
class Mp4DownloadTask(private var context: Context, private var id: Long, private var callback: DownloadCallback, private var webLink: String, private var downloadLink: String) :
    AsyncTask<String?, Int?, Void?>() {
    private var status: FfmpegProgress? = null
    private var totalLength: Long = 0
    private var progress = 0

    interface DownloadCallback {
        /***
         * 下载成功
         * @param id 下载视频id
         */
        fun onSuccess(id: Long)

        /**
         * 下载进度更新
         * @param id       下载视频的id
         * @param progress 视频下载进度  0-100
         */
        fun onProgress(id: Long, progress: Int)

        /***
         * 下载失败
         * @param id id
         */
        fun onFailure(id: Long)
    }

    override fun doInBackground(vararg params: String?): Void? {
        return executeDownload(*params)
    }

    override fun onPostExecute(result: Void?) {
        handleResult(result)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        updateProgress(*values)
    }

    /**
     * @param params M3U8 在线地址
     */
    protected fun executeDownload(vararg params: String?): Void? {
        val path = params[0].toString()
        convertToMp4(path)
        return null
    }

    private fun convertToMp4(path: String) {
        //  获取视频时长
        val duration: Long? = probeDuration(path)
        if (duration != null) {
            //影片的时间
            totalLength = duration
        }
        // A zero duration would make the percent division below fail, so it is reported as a
        // failure, the task is cancelled and ffmpeg is not run.
        if (totalLength == 0L) {
            callback.onFailure(id)
            cancelDownload()
            return
        }
        //监听命令执行进度
        Config.enableStatisticsCallback(object : ConfigCallback {
            //返回 时间
            override fun apply(statistics: FfmpegProgress) {
                setStatus(statistics)
                refreshProgress()
            }
        })
        val fileName: String = "Video_${AppUtils.formatTimestamp(id)}"
        val myPath = Environment.getExternalStorageDirectory().toString() + "/VideoDownload/"
        var dir = File(myPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Both streams are copied without re-encoding; aac_adtstoasc rewraps ADTS AAC audio so the
        // MP4 container accepts it.
        val cmd = arrayOf(
            "-i", path,
            "-acodec", "copy",
            "-bsf:a", "aac_adtstoasc",
            "-vcodec", "copy",
            dir.toString() + "/${fileName}.mp4"
        )
        FfmpegExecutor.execute(cmd)
    }

    private fun refreshProgress() {
        publishPercent()
    }

    private fun setStatus(status: FfmpegProgress?) {
        this.status = status
    }

    private fun publishPercent() {
        if (status == null) {
            return
        }
        val processed = status!!.getTime()
        // Early statistics with no processed time yet are skipped.
        if (processed > 0) {
            // For example, 45 processed of a total of 120 gives 37.5, which HALF_DOWN rounds to
            // 37.
            val progress: Int = BigDecimal(processed).multiply(BigDecimal(100))
                .divide(BigDecimal(totalLength), 0, BigDecimal.ROUND_HALF_DOWN).toInt()
            publishProgress(progress)
        }
    }

    /**
     * 获取 m3u8  影片的时间
     */
    private fun probeDuration(keyUrl: String): Long? {
        val mediaInformation = FfmpegExecutor.getMediaInformation(keyUrl)
        // A null media information result becomes 0, which the caller treats as a failure.
        return if (mediaInformation != null) mediaInformation.getDuration() else 0L
    }

    protected fun updateProgress(vararg values: Int?) {
        // publishPercent always publishes exactly one non-null value.
        progress = values[0]!!
        callback.onProgress(id, values[0]!!)
    }

    /***
     * 下载结束处理
     * @param result
     */

    protected fun handleResult(result: Void?) {
        // Return code 0 reports success and logs it, 255 is treated as a cancel and does nothing,
        // and any other code reports a failure and logs an error event.
        val rc: Int = FfmpegExecutor.getLastReturnCode()
        if (rc == 0) {
            //下载成功
            callback.onSuccess(id)
            AppUtils.logDownloadEvent(context, true, downloadLink, webLink, "download_success", "")
            cancelDownload()
        } else if (rc == 255) {
            //下载取消
        } else {
            //下载失败
            //下载错误
            callback.onFailure(id)
            AppUtils.logDownloadEvent(context,false, downloadLink, webLink, "download_error", "m3u8 error")
        }
    }

    /***
     * 取消下载
     */
    fun cancelDownload() {
        // Stops ffmpeg first, then cancels the AsyncTask itself.
        FfmpegExecutor.cancel()
        cancel(true)
    }
}
