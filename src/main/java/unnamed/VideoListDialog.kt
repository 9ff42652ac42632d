/*
 * Shows the videos found for download in a vertical list inside a dialog that stays open on
 * outside touches. Callers construct it and then call showVideos, which sets the title and adapter
 * and returns the dialog for chaining. The close icon and any adapter action dismiss it.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elvatra.downloader.R
import com.elvatra.downloader.entities.InfoVideo

class VideoListDialog(context: Context) : Dialog(context) {
    init {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        context.setTheme(R.style.ThemeDialog)
        setContentView(R.layout.dilog_list_video)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setCanceledOnTouchOutside(false)
        bindCloseButton()
    }

    private fun bindCloseButton() {
        findViewById<ImageView>(R.id.imvCloseDownload).setOnClickListener {
            dismiss()
        }
    }

    fun showVideos(listVideoDownload: ArrayList<InfoVideo>): VideoListDialog {
        // Counts under 2, including 0, use the singular format string; 2 or more use the plural,
        // each filled with the count.
        findViewById<TextView>(R.id.txtTitleDownload).text =
            if (listVideoDownload.size < 2) String.format(context.getString(R.string.download_found),
                listVideoDownload.size) else String.format(context.getString(R.string.download_founds),
                listVideoDownload.size)
        findViewById<RecyclerView>(R.id.rcDownloadDia).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The dialog dismisses itself when the adapter reports an action.
        val adapter = VideoDownloadAdapter(object : VideoDownloadAdapter.Callback {
            override fun onActionTriggered() {
                dismiss()
            }
        })
        adapter.setVideos(listVideoDownload)
        findViewById<RecyclerView>(R.id.rcDownloadDia).adapter = adapter

        return this
    }
}
