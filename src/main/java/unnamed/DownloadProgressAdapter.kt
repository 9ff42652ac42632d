/*
 * Shows one row per download in progressList with a thumbnail, title, duration and progress bar,
 * and an ad area only in the first row. inflateViewHolder creates rows from item_progress and
 * bindProgress fills them, storing the download id in the holder through bindDownload and wiring
 * the cancel tap to DownloadCancelListener. Each holder is passed to
 * AppEventBus.registerWhileAttached when created. Its main-thread subscribers compare event ids
 * with the stored tabId to update the status text and progress bar.
 */
package unnamed

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elvatra.downloader.R
import com.elvatra.downloader.entities.TabProgressView
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadProgressAdapter(private val progressList: ArrayList<TabProgressView>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(group, i);
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        bindProgress(viewHolder as DownloadProgressViewHolder, i);
    }

    fun inflateViewHolder(viewGroup: ViewGroup, i: Int): DownloadProgressViewHolder {
        return DownloadProgressViewHolder(
            (LayoutInflater.from(viewGroup.context).inflate(R.layout.item_progress, viewGroup, false))
        )
    }

    override fun getItemCount(): Int {
        return progressList.size;
    }

    /**
     * Runs on every bind, so a recycled row gets a fresh cancel listener and its ad visibility is
     * set again. Position 0 shows the shimmer and ad container and asks for an ad. Every other
     * position hides both, so a row first bound at 0 and later rebound at 3 loses them.
     */
    fun bindProgress(viewHolder: DownloadProgressViewHolder, i: Int) {
        val pro = progressList.get(i);
        viewHolder.bindDownload(pro.link, pro.fileName, pro.id);
        viewHolder.itemView.findViewById<TextView>(R.id.txtCancel)
            .setOnClickListener(DownloadCancelListener(viewHolder, i, pro));
        if (i == 0) {
            viewHolder.itemView.findViewById<ShimmerFrameLayout>(R.id.shimmerProDown).visibility=View.VISIBLE;
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlViewAds).visibility=View.VISIBLE;
             viewHolder.showAds();
        } else {
            viewHolder.itemView.findViewById<ShimmerFrameLayout>(R.id.shimmerProDown).visibility=View.GONE;
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlViewAds).visibility=View.GONE;
       }
    }

    class DownloadProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), HasItemView {
        /**
         * Id of the download this row shows, set in bindDownload and compared with the id of each
         * progress event; it is 0 until the first bind.
         */
        private var tabId: Long = 0

        init {
            AppEventBus.registerWhileAttached(this, itemView)
        }

        override fun getItemView(): View {
            return itemView;
        }

        /**
         * Links containing .m3u8 get the fixed default thumbnail; any other link is handed to
         * Glide both as the image and as its thumbnail request. The title gets a Video_ prefix,
         * and a DurationTask on the same link fills the duration text through its callback.
         */
        fun bindDownload(mLink: String, mTitle: String, mTabId: Long) {
            this.tabId = mTabId;
            if (mLink.contains(".m3u8")) {
                Glide.with(itemView.context).load(R.drawable.video_thumb_default)
                    .into(itemView.findViewById<ImageView>(R.id.imvProgress))
            } else {
                Glide.with(itemView.context)
                    .load(mLink)
                    .thumbnail(Glide.with(itemView.context).load(mLink)).into(itemView.findViewById<ImageView>(R.id.imvProgress))
            }
            itemView.findViewById<TextView>(R.id.txtTitleTabPro).text="Video_$mTitle"
            DurationTask(object : DurationTask.DurationCallback {
                override fun onDurationReady(duration: String) {
                    // The duration string is parsed as milliseconds and shown as minutes:seconds,
                    // so "125000" shows 02:05. mm holds only the minute within the hour, so
                    // 3725000 also shows 02:05. A non-numeric string throws NumberFormatException.
                    // UTC keeps a zone's offset out of the minutes.
                    val dateFormat = SimpleDateFormat("mm:ss")
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    val date = dateFormat.format(Date(duration.toLong()))
                    itemView.findViewById<TextView>(R.id.txtDuration).text = date;
                }

            })
                .execute(mLink)

        }

        /**
         * Each subscribed row handles every DownloadProgress event. The row whose tabId equals
         * event.id shows downloading and event.pro, and all others show pending at 0. With rows 5
         * and 7, an event for 7 sets row 5 back to pending.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onProgressM3u8(event: DownloadProgress) {
            Log.d("TAG_initService", tabId.toString() + " ,,, " + event.id)
            if (tabId == event.id) {
                itemView.findViewById<TextView>(R.id.statusPro).text = itemView.context.getString(R.string.download_ding);
                itemView.findViewById<RoundCornerProgressBar>(R.id.rhProgress).progress = event.pro.toFloat()
            } else {
                itemView.findViewById<TextView>(R.id.statusPro).text = itemView.context.getString(R.string.download_pending);
                itemView.findViewById<RoundCornerProgressBar>(R.id.rhProgress).progress = 0f
            }
        }

        /**
         * Calls showAds whatever the row's position; no field of the event is read.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun loadAdsPro(event: EvenLoadAds) {
            showAds()
        }

        /**
         * Unlike onProgressM3u8, a row whose tabId does not match is left unchanged.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onProgressMp4(event: Mp4Progress) {
            if (tabId == event.id) {
                itemView.findViewById<TextView>(R.id.statusPro).text = itemView.context.getString(R.string.download_ding);
                itemView.findViewById<RoundCornerProgressBar>(R.id.rhProgress).progress = event.pro.toFloat()
            }

        }

        /**
         * The shimmer placeholder is hidden as soon as AdManager.showAd returns, whether or not
         * anything was placed in rlViewAds.
         */
        fun showAds() {
            AdManager.showAd(itemView.context, "ad_process",
                itemView.findViewById<RelativeLayout>(R.id.rlViewAds),
                R.layout.layout_ads_pro
            )
            (itemView.findViewById<ShimmerFrameLayout>(R.id.shimmerProDown)).visibility = View.GONE
        }
    }
}
