/*
 * Scans the VideoDownload folder on external storage and returns a DetailVideo for each file
 * there, sorted by VideoSorter. Metadata is cached in Hawk under "listVideo". A file whose name is
 * not yet cached is opened with MediaMetadataRetriever, gets a JPEG thumbnail in app-private
 * storage, and is added to the cache. A second pass builds the result from the cache for the files
 * actually present. onScanStart fires before the background work, and onScanComplete gets the list
 * and a new-video flag on the main thread.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import com.elvatra.downloader.entities.DetailVideo
import com.orhanobut.hawk.Hawk
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class VideoScanTask(
    private val context: Context,
    private val callback: ScanCallback
) : AsyncTask<Void, Void, ArrayList<DetailVideo>?>() {

    /**
     * Becomes 1 once any new file has been read and cached, otherwise stays 0; it is passed to the
     * callback as newVideos.
     */
    private var hasNewVideo = 0

    override fun doInBackground(vararg params: Void?): ArrayList<DetailVideo>? {
        return scanVideos()
    }

    override fun onPreExecute() {
        callback.onScanStart()
    }

    override fun onPostExecute(result: ArrayList<DetailVideo>?) {
        deliverResult(result)
    }

    private fun deliverResult(result: ArrayList<DetailVideo>?) {
        // Every return path in scanVideos gives a non-null list, possibly empty, so the !! holds.
        callback.onScanComplete(result!!, hasNewVideo)
    }

    private fun scanVideos(): ArrayList<DetailVideo>? {
        val listMetadata = ArrayList<DetailVideo>()

        try {
            val directoryStr = "${Environment.getExternalStorageDirectory()}${File.separator}VideoDownload"
            val directoryFile = File(directoryStr)
            if (!directoryFile.exists()) {
                return listMetadata
            }

            val files = directoryFile.listFiles()
            if (files.isNullOrEmpty()) {
                return listMetadata
            }

            val retriever = MediaMetadataRetriever()
            // The same key the fragment writes, so after each scan the files already listed skip
            // the slower metadata read.
            var storedVideos = Hawk.get<ArrayList<DetailVideo>>("listVideo", ArrayList())
            Log.d("duration", "$123")


            // Collect new videos and save them to Hawk
            for (file in files) {
                val nameVideo = file.name
                // Cache entries are matched by file name only, so a replaced file with the same
                // name keeps its old details.
                if (containsVideo(nameVideo, storedVideos)) {
                    continue
                }

                val size = file.length()
                // Empty files are skipped and never cached, so each scan checks them again.
                if (size <= 0) continue

                try {
                    val videoPath = "$directoryStr${File.separator}$nameVideo"
                    retriever.setDataSource(videoPath)

                    // parseInt throws when the bitrate is missing or not a number; the file is
                    // then skipped without being cached, and the next scan tries again.
                    val bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
                    val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

                    Log.d("duration", "duration =$duration")
                    val mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                    val videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    val resolution = "$videoWidth x $videoHeight"

                    val dateModify = file.lastModified()

                    Log.d("duration","date =$dateModify")

                    // Takes the frame nearest to 1 microsecond, which is in effect the first
                    // frame.
                    val thumb = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST)
                    val pathImg = saveThumbnail(thumb, nameVideo)
                    hasNewVideo = 1
                    storedVideos.add(
                        DetailVideo(dateModify, size, videoPath, bitrate, "", nameVideo, duration!!, mimeType!!, pathImg, resolution,false)
                    )

                    // Save the updated list
                    Hawk.put("listVideo", storedVideos)

                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("ReadMetaData", "e = $e")
                }
            }
            retriever.release()

            // Collect the stored details of the videos present in the directory
            for (file in files) {
                try {
                    val nameVideo = file.name
                    val detailVideo = findVideo(nameVideo, storedVideos)
                    if (detailVideo != null) {
                        listMetadata.add(detailVideo)
                    }
                } catch (e: Exception) {
                    break
                }
            }

        } catch (e: Exception) {
            // If the scan fails partway, the details gathered so far are still sorted and
            // returned.
            VideoSorter.sort(listMetadata)
            return listMetadata
        }

        VideoSorter.sort(listMetadata)

        return listMetadata
    }

    /**
     * Linear search that returns the first cached entry with this name, or null.
     */
    private fun findVideo(nameVideo: String, storedVideos: ArrayList<DetailVideo>): DetailVideo? {
        val size = storedVideos.size
        for (i in 0 until size) {
            if (storedVideos[i].nameVideo == nameVideo) {
                return storedVideos[i]
            }
        }
        return null
    }

    /**
     * Same name match as findVideo, used only as a yes or no test.
     */
    private fun containsVideo(nameVideo: String, storedVideos: ArrayList<DetailVideo>): Boolean {
        val size = storedVideos.size
        for (i in 0 until size) {
            if (storedVideos[i].nameVideo == nameVideo) {
                return true
            }
        }
        return false
    }


    private fun saveThumbnail(bitmap: Bitmap?, nameVideo: String): String {
        val cw = ContextWrapper(context)
        val directory = cw.getDir("thumbnail", Context.MODE_PRIVATE)
        if (!directory.exists()) {
            directory.mkdir()
        }
        // Keeps the text before the first dot: "clip.v2.mp4" becomes "clip.jpg". A name with no
        // dot makes substring throw, and scanVideos' per-file catch then skips that video.
        val nameImg = nameVideo.substring(0, nameVideo.indexOf(".")) + "." + "jpg"
        val mypath = File(directory, nameImg)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            // A null frame writes nothing and leaves an empty file, but the path below is returned
            // anyway.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The path is returned even when writing failed, so the stored path may point to a missing
        // or empty image.
        return directory.path + File.separator + nameImg
    }

    interface ScanCallback {
        fun onScanStart()
        fun onScanComplete(videos: ArrayList<DetailVideo>, newVideos: Int)
    }
}
