/*
 * Lists DetailVideo items in a RecyclerView with one ad row at adapter position 3. setVideos
 * copies the caller's videos and inserts an empty placeholder at index 3 when there are at least
 * three, and getItemViewType gives position 3 the ad type, so that slot is inflated as an
 * AdViewHolder. Video rows show thumbnail and duration, open a popup for detail, delete and share,
 * and start PlayVideoActivity with the list minus the placeholder. Ad rows respond to
 * AdsVisibility, AdsError and ShimmerFinishEvent on the main thread.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elvatra.downloader.R
import com.elvatra.downloader.entities.AdsError
import com.elvatra.downloader.entities.DetailVideo
import com.elvatra.downloader.ui.activities.PlayVideoActivity
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.github.zawadz88.materialpopupmenu.popupMenu

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VideoListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows as shown, including the ad placeholder at index 3 once setVideos has inserted it.
     */
    private val videos = ArrayList<DetailVideo>()
    private var defaultName = ""
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        private const val ITEM_VIEW_TYPE_CONTENT = 0
        private const val ITEM_VIEW_TYPE_AD = 1
    }
    /**
     * Being inner lets each row reach the adapter's videos list and context.
     */
    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view),HasItemView {
        private val timeFormat = "00%s"

        override fun getItemView(): View {
            return itemView
        }

        fun bindVideo(item: DetailVideo, position: Int) {
            with(itemView) {
              // Inside with(itemView), context resolves to the view's own context, not the
              // adapter's.
              Glide.with(context)
                  .load(item.thumb)
                  .into(findViewById<ImageView>(R.id.imgTabVideo))

                // The duration is treated as milliseconds by formatDuration.
                findViewById<TextView>(R.id.txtTabTime).text = formatDuration(item.duration.toInt())

                findViewById<ImageButton>(R.id.imgDetail).setOnClickListener {
                    val nameVideo = item.nameVideo
                    val path = item.path
                    showPopupMenu(findViewById<TextView>(R.id.txtDetail), nameVideo, path)
                }
              setOnClickListener {
                  // drop the ad placeholder before handing the list to the player
                  val playList = ArrayList(videos)
                  if(playList.size > 3) {
                      // A copy is handed on, so the adapter keeps its own list. Past the ad slot
                      // the position sent is one less, to index the list without it.
                      playList.removeAt(3)
                  }
                  val intent = Intent(this@VideoListAdapter.context, PlayVideoActivity::class.java)
                  val bundle = Bundle()
                  intent.putExtra("BUNDLE", bundle)
                  bundle.putSerializable("arraylist", playList)
                  intent.putExtra("name", item.nameVideo)
                  // Example: a tap on adapter position 5, after the ad slot, sends 4, which
                  // indexes the same video in playList.
                  intent.putExtra("position", if (position > 3) position - 1 else position)
                  intent.putExtra("duration", item.duration.toInt())
                  intent.putExtra("path", item.path)
                  this@VideoListAdapter.context.startActivity(intent)
              }
            }

        }

        /**
         * Splits milliseconds into hours, minutes and seconds; only seconds get a leading zero,
         * and the hour part has a space before its colon. Example: 3,725,000 ms gives 1 h, 2 min,
         * 5 s, shown as "1 :2:05"; 65,000 ms gives "1:05".
         */
        private fun formatDuration(durationMillis: Int): String {
            val hours = durationMillis / (1000 * 60 * 60)
            var mins = durationMillis % (1000 * 60 * 60) / (1000 * 60)
            var secs = durationMillis % (1000 * 60 * 60) % (1000 * 60) / 1000
            val hoursText = if (hours > 0) {
                "$hours :"
            } else {
                ""
            }
            return hoursText + if (secs < 10) {
                "$mins:0$secs"
            } else {
                "$mins:$secs"
            }
        }

        private fun showPopupMenu(view: View, nameVideo: String, path: String) {
            val popupMenu = popupMenu {
                section {
                    item {
                        label =  itemView.context.getString(R.string.detail)
                        icon = R.drawable.ic_detail_video
                        iconColor = ContextCompat.getColor(itemView.context, R.color.dark_green)
                        // The dialog receives the full videos list, placeholder included, together
                        // with this row's name.
                        callback = {
                            DetailVideoDialog(itemView.context).bindVideoInfo(videos, nameVideo).show()
                        }
                    }
                    item {
                        labelRes = R.string.delete
                        icon = R.drawable.ic_delete_video
                        iconColor = ContextCompat.getColor(itemView.context, R.color.dark_green)
                        // Here position is the ViewHolder's own position property and context is
                        // the adapter's, since a ViewHolder has no context of its own.
                        callback = {
                            ClearDataDialog(context).selectAction(position, path, "clearVideo").show()
                        }
                    }
                    item {
                        labelRes = R.string.share
                        icon = R.drawable.ic_share_video1
                        iconColor = ContextCompat.getColor(itemView.context, R.color.dark_green)
                        callback = {
                            AppUtils.shareVideo(itemView.context, nameVideo)
                        }
                    }
                }
            }

            // The theme wrapper styles the popup with R.style.PopupMenu, and view anchors it.
            val wrapper = ContextThemeWrapper(context, R.style.PopupMenu)
            popupMenu.show(wrapper, view)
        }
    }

    class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), HasItemView {
        init {
            // Each ad holder is on the bus while its row is attached, so AdsVisibility, AdsError
            // and ShimmerFinishEvent reach every ad holder on screen.
            AppEventBus.registerWhileAttached(this, itemView)
        }

        override fun getItemView(): View {
            return itemView
        }


        /**
         * Called from onBindViewHolder, so every bind of the ad row requests an ad again, as does
         * every AdsVisibility event.
         */
        fun showAd() {
            showAdContainer()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun loadAds(event: AdsVisibility) {
           showAdContainer()
        }
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onAdsError(event: AdsError) {
            // A failure hides the container; a later bind or AdsVisibility event makes it visible
            // again.
            itemView.findViewById<RelativeLayout>(R.id.sqVideo).visibility = View.GONE
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun showShimmer(event: ShimmerFinishEvent) {
            // ShimmerFinishEvent shows the shimmer; showAdContainer is what hides it.
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmerVideoFi).visibility = View.VISIBLE
        }

        private fun showAdContainer() {
            // The container is made visible before AdManager.showAd fills it, and the shimmer is
            // hidden afterwards.
            itemView.findViewById<RelativeLayout>(R.id.sqVideo).visibility = View.VISIBLE
            AdManager.showAd(itemView.context, "ad_finish", itemView.findViewById<RelativeLayout>(R.id.sqVideo), R.layout.layout_ads_pro)
            itemView.findViewById<ShimmerFrameLayout>(R.id.shimmerVideoFi).visibility = View.GONE
        }
    }

    /**
     * Example: with 5 videos the list becomes 6 items with the placeholder at index 3; with
     * exactly 3 it is appended as the fourth item; with 2 or fewer nothing is added and no row
     * reaches position 3.
     */
    fun setVideos(videos: ArrayList<DetailVideo>) {
        this.videos.clear()
        this.videos.addAll(videos)
        // empty item that takes the ad slot at position 3
        if(videos.size > 2) {
            this.videos.add(3, DetailVideo(0L, 0L, "", 0, "", "", "", "", "", "", false))
        }
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
       return videos.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_VIEW_TYPE_CONTENT -> {
                VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false))

            }
            else -> {
                AdViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ads, parent, false))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      if (holder is VideoViewHolder) {
             // Binds only when the position falls inside the list.
             if (videos.size > position) {
                 val item = videos[position]
                 holder.bindVideo(item,position)
                 Glide.with(context)
                     .load(item.thumb)
                     .into(holder.getItemView().findViewById<ImageView>(R.id.imgTabVideo))
             }

        } else if(holder is AdViewHolder) {
          holder.showAd()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Position 3 gets the ad type whatever is stored there, so rows line up with the list only
        // while the placeholder sits at index 3.
        return when (position == 3) {
             true -> ITEM_VIEW_TYPE_AD
           false -> ITEM_VIEW_TYPE_CONTENT
        }
    }
}
