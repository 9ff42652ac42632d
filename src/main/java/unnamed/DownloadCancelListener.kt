/*
 * Opens a confirmation dialog for clearing one download when its cancel view is tapped, passing
 * the row position and the progress item's id.
 */
package unnamed

import android.view.View

import com.elvatra.downloader.entities.TabProgressView

class DownloadCancelListener(
    private val holder: DownloadProgressAdapter.DownloadProgressViewHolder,
    private val position: Int,
    private val progress: TabProgressView
) : View.OnClickListener {
    override fun onClick(view: View) {
        val context = holder.itemView.context
        ClearDataDialog(context).confirmVideoClear(position, progress.id).show();
    }

}
