/*
 * Builds a dialog that shows the details of one downloaded video, chosen by name from a list of
 * DetailVideo entries and written into the layout's text views.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView

import com.elvatra.downloader.R
import com.elvatra.downloader.entities.DetailVideo

import java.util.Date

/**
 * The context must not be null; the constructor throws on null before any setup runs.
 */
class DetailVideoDialog(context: Context?) : Dialog(context!!) {
    private var videos: ArrayList<DetailVideo>?

    init {
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        context!!.setTheme(R.style.ThemeDialog)
        setContentView(R.layout.dialog_detail_video)
        videos = ArrayList()
    }

    fun bindVideoInfo(listDetailVideo: ArrayList<DetailVideo>?, name: String): DetailVideoDialog {
        // A null list throws. Each entry whose name matches overwrites the fields, so the last
        // match wins; with no match the views keep their layout text.
        for (i in listDetailVideo!!.indices) {
            if (listDetailVideo[i].nameVideo == name) {
                findViewById<TextView>(R.id.txtDate).text = AppUtils.newDateFormat().format(Date(
                    listDetailVideo[i].date)).toString()
                // Sizes below 1,024,000 take the KB branch as size/1024; larger ones are shown as
                // size/1,024,000 with an MB suffix.
                if (listDetailVideo[i].size / (1024 * 1000) < 1) {
                    findViewById<TextView>(R.id.txtSize).text =
                        "${listDetailVideo[i].size / 1024}KB"
                } else {
                    findViewById<TextView>(R.id.txtSize).text =
                        "${listDetailVideo[i].size / (1024 * 1000)}MB"
                }

                findViewById<TextView>(R.id.txtBitrate).text =
                    "${listDetailVideo[i].bitrate / 1024} kbps"
                findViewById<TextView>(R.id.txtPath).text =
                    listDetailVideo[i].path
                // The type label is fixed and is not read from the entry.
                findViewById<TextView>(R.id.txtType).text =
                    "VIDEO/mp4"
                findViewById<TextView>(R.id.txtresolution).text =
                    listDetailVideo[i].resolution
                findViewById<TextView>(R.id.txtName).text =
                    listDetailVideo[i].nameVideo
            }
        }
        return this
    }
}
