/*
 * Shows a fixed list of site entries in a grid and turns taps into listener calls carrying the
 * tapped position and that entry's link. The list starts empty, so nothing appears until loadIcons
 * runs. loadIcons always rebuilds the entries in the same order, and that order is what places the
 * store entries at 6 and 7. Binding sets the icon, the name and a click handler that looks up the
 * position when tapped, not when bound.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvatra.downloader.R
import com.elvatra.downloader.entities.AppBrowse

/**
 * The site grid of the home page. Positions 6 and 7 are the two store entries, which the listener
 * opens itself; the others hand their link to the listener.
 */
class AppIconAdapter(private val listener: Listener) :
    RecyclerView.Adapter<AppIconAdapter.IconViewHolder>() {

    /**
     * Order matters because the listener acts on the index, so reordering entries changes which
     * ones it treats as store entries.
     */
    private val sites = ArrayList<AppBrowse>()

    interface Listener {
        fun onSiteSelected(index: Int, url: String)
    }

    fun loadIcons() {
        // Clearing first makes repeated calls replace the list instead of doubling it.
        sites.clear()
        sites.add(AppBrowse(R.drawable.site_facebook, "Facebook", "https://m.facebook.com"))
        sites.add(AppBrowse(R.drawable.site_instagram, "Instagram", "https://www.instagram.com"))
        sites.add(AppBrowse(R.drawable.site_twitter, "Twitter", "https://mobile.twitter.com"))
        sites.add(AppBrowse(R.drawable.site_vimeo, "Vimeo", "https://vimeo.com"))
        sites.add(AppBrowse(R.drawable.site_tiktok, "TikTok", "https://www.tiktok.com"))
        sites.add(AppBrowse(R.drawable.site_google, "Google", "https://www.google.com"))
        sites.add(AppBrowse(R.drawable.site_fb_downloader, "Video app",
            "https://play.google.com/store/apps/details?id=com.fbvideo.fdownload"))
        sites.add(AppBrowse(R.drawable.site_story_saver, "Story app",
            "https://play.google.com/store/apps/details?id=com.instasaver.storysaver"))
        // A full refresh, since every entry may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_icon, parent, false)
        return IconViewHolder(view)
    }

    override fun getItemCount(): Int = sites.size

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val site = sites[position]
        holder.itemView.findViewById<ImageView>(R.id.imvSiteIcon).setImageResource(site.image)
        holder.itemView.findViewById<TextView>(R.id.txtSiteName).text = site.title
        holder.itemView.setOnClickListener {
            // The position is read at tap time, so a recycled holder reports its current row.
            // NO_POSITION during a pending layout change drops the tap.
            val index = holder.adapterPosition
            if (index != RecyclerView.NO_POSITION) listener.onSiteSelected(index, sites[index].link)
        }
    }

    /**
     * Holds nothing extra, because views are looked up again on each bind.
     */
    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
