/*
 * Saves a link as an .mp4 file in a directory picked once by StoragePathProvider, using
 * DownloadManager, and forwards its progress, completion and errors to the listener tagged with
 * the caller's id. Start, pause and cancel events are received but not forwarded.
 */
package unnamed

import android.content.Context

class DownloadManagerWrapper(context: Context, private val listener: DownloadListener) {
    private val savePath: String

    init {
        // Resolved only once, so a later change in external storage state does not move where this
        // instance saves.
        savePath = StoragePathProvider.getStorageDirectory(context)
    }

    /**
     * 下载回调接口
     */
    interface DownloadListener {
        /**
         * 下载完成
         */
        fun onFinished(id: Long)

        /**
         * 下载进度
         */
        fun onProgress(id: Long, progress: Long)

        /**
         * 下载错误
         */
        fun onError(id: Long)
    }

    fun download(link: String, id: Long, nameVideo: String) {
        startDownload(link, nameVideo, id)
    }

    private fun startDownload(link: String, fileName: String, id: Long) {
        // The name gets .mp4 appended, so a nameVideo of "clip" is saved as clip.mp4 under
        // savePath.
        DownloadManager.download(link, savePath, "${fileName}.mp4")
                .build().setOnStartOrResumeListener {
                    //开始
                }.setOnPauseListener {
                    //暂停
                }.setOnCancelListener {
                    //取消
                }.setOnProgressListener {
                    // Multiplying before dividing gives a whole percent, e.g. 512 of 2048 bytes
                    // gives 25.
                    val progress = it.currentBytes * 100 / it.totalBytes
                    listener.onProgress(id, progress.toLong())
                }.start(object : CompleteListener {
                    override fun onDownloadComplete() {
                        listener.onFinished(id)
                    }

                    override fun onError(error: DownloadError) {
                        listener.onError(id)
                    }
                })
    }

    fun cancel() {
        // cancelAll takes no id, so this is not limited to downloads started by this wrapper.
        DownloadManager.cancelAll()
    }
}
