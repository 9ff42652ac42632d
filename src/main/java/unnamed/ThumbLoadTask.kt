/*
 * Lists the files in the hidden .iconView folder on external storage, decodes each one into a
 * bitmap, and pairs it with its file name as a ThumHistory. The work runs in doInBackground, and
 * the list is passed to ThumbsCallback on the main thread.
 */
package unnamed

import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Environment
import com.elvatra.downloader.entities.ThumHistory
import java.io.File

class ThumbLoadTask(private val callback: ThumbsCallback) : AsyncTask<Void, Void, ArrayList<ThumHistory>>() {

    override fun doInBackground(vararg voids: Void): ArrayList<ThumHistory> {
        return collectThumbs()
    }

    override fun onPostExecute(result: ArrayList<ThumHistory>?) {
        super.onPostExecute(result)
        deliverThumbs(result)
    }

    private fun collectThumbs(): ArrayList<ThumHistory> {
        val thumbs = ArrayList<ThumHistory>()
        val basePath = "${Environment.getExternalStorageDirectory()}${File.separator}.iconView"
        // listFiles returns null if the folder is missing or unreadable; the task then delivers an
        // empty list.
        val files = File(basePath).listFiles()
        if (files != null) {
            for (file in files) {
                val fileName = file.name
                // decodeFile yields null for a file that is not an image, and the entry is still
                // added with that null bitmap.
                val bitmap = BitmapFactory.decodeFile(basePath + File.separator + fileName)
                thumbs.add(ThumHistory(bitmap, fileName))
            }
        }
        return thumbs
    }

    private fun deliverThumbs(thumbs: ArrayList<ThumHistory>?) {
        if (thumbs != null) {
            callback.onThumbsLoaded(thumbs)
        }
    }

    interface ThumbsCallback {
        fun onThumbsLoaded(thumbs: ArrayList<ThumHistory>)
    }
}
