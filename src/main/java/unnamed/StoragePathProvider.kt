/*
 * Chooses where downloads are saved: a VideoDownload folder on external storage when it is
 * mounted, otherwise the app's private files directory.
 */
package unnamed

import android.content.Context
import android.os.Environment
import java.io.File

object StoragePathProvider { 
  fun getStorageDirectory(context: Context): String {
        val storagePath: String
        storagePath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            // The folder is only named here, not created.
            val directory = File(Environment.getExternalStorageDirectory(), "VideoDownload")
            directory.absolutePath
        } else {
            val applicationContext = context.applicationContext
            val filesDir = applicationContext.filesDir
            filesDir.absolutePath
        }
        return storagePath
    }
}
