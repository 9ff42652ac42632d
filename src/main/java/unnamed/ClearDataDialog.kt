/*
 * Builds one confirm dialog on the dialog_delete layout and points its yes button at a single
 * clear action. The action is one of these: cancel a download in progress, delete a video file, or
 * clear the WebView cache, cookies or history. Callers choose the action with confirmVideoClear or
 * selectAction. Each handler does its work, may post an EventBus event so other screens can
 * update, and then dismisses. Cancel is bound in init and only dismisses.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Window
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import com.elvatra.downloader.R
import com.elvatra.downloader.service.M3u8Service
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Confirm dialog dedicated to clearing user data
 */
class ClearDataDialog(context: Context) : Dialog(context) {

    /**
     * Confirm deleting a video
     */
    fun confirmVideoClear(position: Int, id: Long): ClearDataDialog{
        // The argument order swaps here, because showDeleteVideo takes the id first and the
        // position second.
        showDeleteVideo(id, position)
        return this
    }
    /**
     * Asks M3u8Service to cancel the download with this id, passing IS_CANCEL and VIDEO_ID as
     * intent extras.
     */
    private fun cancelService(id: Long) {
        val intent = Intent(context, M3u8Service::class.java)
        intent.putExtra("IS_CANCEL", true)
        intent.putExtra("VIDEO_ID", id)
        context.startService(intent)
    }
    /**
     * Cancel the download and remove it from the progress list after user confirmation
     */
    private fun showDeleteVideo(id: Long, position: Int){
        findViewById<TextView>(R.id.txtToad)!!.setText(R.string.clear_progress)
        findViewById<TextView>(R.id.txtYest)!!.setOnClickListener {
            cancelService(id)
            // ProcessFragment's removeDownLoadEvent removes the list item at this position, not by
            // id.
            EventBus.getDefault().post(RemoveDownloadEvent(id, position))
            dismiss()
        }
    }

    /**
     * Clear cache
     */
    private fun showClearCache() {
        findViewById<TextView>(R.id.txtToad)!!.setText(R.string.clear_all_cache)
        findViewById<TextView>(R.id.txtYest)!!.setOnClickListener {
            // A throwaway WebView is created only to call clearCache(true). The WebView cache is
            // per application, so this also clears the disk files used by every WebView in the
            // app.
            WebView(context).clearCache(true)
            Toast.makeText(context, R.string.clear_success, Toast.LENGTH_LONG).show()
            dismiss()
        }
    }

    /**
     * Remove cookies
     */
    private fun removeCookies(context: Context) {
        // API 22 and later use removeAllCookies plus flush to persist the change. Older versions
        // wrap the removal calls in CookieSyncManager and end with sync to write them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    /**
     * Show confirmation for the clear cookies action
     */
    private fun showClearCookies() {
        findViewById<TextView>(R.id.txtToad)!!.setText(R.string.clear_all_cookies)
        findViewById<TextView>(R.id.txtYest)!!.setOnClickListener {
            removeCookies(context)
            Toast.makeText(context, R.string.clear_success, Toast.LENGTH_LONG).show()
            dismiss()
        }
    }

    /**
     * Show confirmation for the clear history action
     */
    private fun showClearHistory() {
        findViewById<TextView>(R.id.txtToad)!!.setText(R.string.clear_all_history)
        findViewById<TextView>(R.id.txtYest)!!.setOnClickListener {
            HistoryDao(context).clearHistory()
            // Posted after clearHistory returns so that listeners can refresh their lists.
            EventBus.getDefault().post(ClearHistory("clearSuccess"))

            dismiss()
        }
    }

    /**
     * Show confirmation for the delete video file action
     */
    private fun showDeleteFile(path: String, position: Int){
        // No prompt text is set here, so the layout's default text stays. VideoPosition is posted
        // only when delete returns true.
        findViewById<TextView>(R.id.txtYest)!!.setOnClickListener {
            try {
                // File.delete reports failure by returning false, not by throwing: the file and its
                // item then stay.
                if (File(path).delete()) {
                    Toast.makeText(context, context.getString(R.string.Delete_file_success), Toast.LENGTH_SHORT).show()
                    EventBus.getDefault().post(VideoPosition(position))
                }
                dismiss()
            }
            catch (ei : Exception){
            }

        }
    }

    /**
     * Route the clear data dialog to the right action based on the key
     */
    fun selectAction(position: Int, path: String, key: String): ClearDataDialog {
        // An unknown key matches the empty else and leaves the yes button unbound. Only the
        // clearVideo case uses path and position.
        when (key) {
            "clearCache" -> {
                showClearCache()
            }
            "clearVideo" -> {
                showDeleteFile(path, position)
            }
            "clearHistory" -> {
                showClearHistory()
            }
            "clearCookies" -> {
                showClearCookies()
            }
            else -> {}
        }
        return this
    }
    init {
        // window!! expects the Dialog to have a window already. requestWindowFeature comes before
        // setContentView, which is the order the platform requires.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        context.setTheme(R.style.ThemeDialog)
        setContentView(R.layout.dialog_delete)

        findViewById<TextView>(R.id.txtCancel)!!.setOnClickListener {
            dismiss()
        }
    }
}
