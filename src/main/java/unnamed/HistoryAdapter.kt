/*
 * Shows browsing history in a RecyclerView, one row per History entry with its title, link and a
 * site icon. updateLists replaces the entries and thumbnails together, and each bind matches the
 * entry's host against thumbnail file names to pick the icon, falling back to a default drawable.
 * Tapping a row passes its link and title to the HistoryClickListener. The adapter registers
 * itself on the default EventBus when built, so a ClearHistory event empties the rows on the main
 * thread.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elvatra.downloader.R
import com.elvatra.downloader.entities.History
import com.elvatra.downloader.entities.ThumHistory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryAdapter(
    private val context: Context,
    private val historyClick: HistoryClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows to show, indexed by adapter position in getItemCount and bindHistory.
     */
    private val listHistory = ArrayList<History>()
    /**
     * Candidate icons, searched in full on every bind and not tied to row positions.
     */
    private val listThumb = ArrayList<ThumHistory>()

    init {
        EventBus.getDefault().register(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates HistoryViewHolder.
        bindHistory(holder as HistoryViewHolder, position)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
       return createHistoryHolder(parent,viewType)
    }


    fun createHistoryHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        return  HistoryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        )
    }

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),HasItemView {


        override fun getItemView(): View {
            return itemView
        }

        fun bindTitleAndUrl(title: String, link: String){
           itemView.findViewById<TextView>(R.id.txtTitleHistory).text = title
            itemView.findViewById<TextView>(R.id.txtUrlHistory).text = link
        }

    }
    /**
     * Elements are copied into the adapter's own lists, so later changes to the caller's lists do
     * not reach the rows.
     */
    fun updateLists(list: ArrayList<History>, listThumb: ArrayList<ThumHistory>) {
        this.listHistory.clear()
        this.listThumb.clear()
        this.listHistory.addAll(list)
        this.listThumb.addAll(listThumb)
        notifyDataSetChanged()
    }

    interface HistoryClickListener{
        fun onHistoryClick(link: String, title: String)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearHistory(event: ClearHistory) {
       // Only the entries are cleared; the thumbnails stay until the next updateLists.
       listHistory.clear()
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
       return listHistory.size
    }

    fun bindHistory(holder: HistoryViewHolder, position: Int){
        val itemHis = listHistory[position]
        holder.bindTitleAndUrl(itemHis.title, itemHis.link)
        // The dot count decides how the host is trimmed below.
        var dotCount = 0
        for (i in 0 until itemHis.host.length) {
            val st = "."
            if (st == itemHis.host[i].toString()) {
                dotCount++
            }
        }
        // reduce the host to its main domain name to match a thumbnail file name
        val domain =  if (dotCount > 1) {
            val dotFirst = itemHis.host.indexOf(".")
            val dotLast = itemHis.host.lastIndexOf(".")
            itemHis.host.substring(dotFirst + 1,dotLast)
        } else {
            val dotLast =  itemHis.host.lastIndexOf(".")
            // A host without a dot, such as a local name, is its own domain.
            if (dotLast < 0) itemHis.host else itemHis.host.substring(0, dotLast)
        }
        // A reused row first drops the icon of the entry it showed before.
        val imvHistory = holder.itemView.findViewById<ImageView>(R.id.imvHistory)
        Glide.with(context).clear(imvHistory)
        imvHistory.setImageResource(R.drawable.google)
        // Each matching thumbnail starts a load into the same view, so with several matches the
        // last one started is what the row shows.
        for (i in 0 until listThumb.size) {
            val nameDotLast = listThumb[i].name.lastIndexOf(".")
            // A thumbnail named "example.png" becomes "example" for the comparison with the
            // domain.
            val name = listThumb[i].name.substring(0, nameDotLast)
            if (domain == name){
                Glide.with(context)
                    .load(listThumb[i].thumb)
                    .apply(RequestOptions().placeholder(R.drawable.google))
                    .into(holder.itemView.findViewById<ImageView>(R.id.imvHistory))
            }
        }

        // The listener captures this row's entry, so it is set again on every bind of a reused
        // holder.
        holder.itemView.setOnClickListener {
            historyClick.onHistoryClick(itemHis.link, itemHis.title)
        }
    }
}
