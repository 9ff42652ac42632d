/*
 * Lists the open BrowserFragment tabs as cards with an image and a title, and shows a home
 * placeholder for any tab whose title is empty. selectedIndex, set by selectTab, decides on bind
 * which card gets the highlight border. A tap posts an ItemClickEvent on the default EventBus, and
 * subscribed holders recolour their borders by comparing its position with their own. Taps on a
 * card or its close icon also report the position and tab id to the TabActionListener from
 * setListener; with none set, only the event is posted. A BackHomePage event with action backHome
 * resets each subscribed card's image to the home bitmap.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elvatra.downloader.R
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MultiTabAdapter(
    private val context: Context,
    private val tabs: ArrayList<BrowserFragment>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Decoded once when the adapter is built and reused by showHomeTab and onBackHome, so binds do
     * not decode the resource again.
     */
    private val defaultBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.scren_home)

    /**
     * -1 matches no adapterPosition, so every card is unhighlighted until selectTab finds a tab.
     */
    private var selectedIndex = -1

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(viewGroup, i)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        bindTab(viewHolder as TabViewHolder, i)
    }

    fun inflateViewHolder(viewGroup: ViewGroup, i: Int): TabViewHolder {
        return TabViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_multi_tap, viewGroup, false)
        )
    }

    interface TabActionListener {
        fun onTabSelected(
            position: Int,
            url: String?,
            canGoBack: Boolean,
            canGoForward: Boolean,
            tabId: String,
            showHomeFragment: Boolean
        )

        fun onTabClosed(position: Int, tabId: String)
    }

    private var listener: TabActionListener? = null

    fun setListener(listener: TabActionListener) {
        this.listener = listener
    }

    /**
     * Scans all tabs, so if two share an id the later index wins. If none matches, selectedIndex
     * keeps its previous value and that is returned: with ids a, b, c, selectTab("b") gives 1 and
     * a following selectTab("z") still gives 1. Only bindTab reads the value, so borders change
     * only when rows are rebound.
     */
    fun selectTab(tabId: String): Int {
        for (i in tabs.indices) {
            if (tabId == tabs[i].tabId) {
                selectedIndex = i
            }
        }

        return selectedIndex
    }

    override fun getItemCount(): Int {
        return tabs.size
    }

    fun bindTab(viewHolder: TabViewHolder, i: Int) {
        viewHolder.updateHighlight(selectedIndex)
        viewHolder.bind(i)
    }

    inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), HasItemView {
        init {
            // Each holder is on the event bus while its row is attached, so it can react to click
            // and back-home events.
            AppEventBus.registerWhileAttached(this, itemView)
        }

        override fun getItemView(): View {
            return itemView
        }

        /**
         * An empty title marks a home tab. Otherwise the Log line records how many milliseconds
         * bindTitleAndImage took. Click listeners are set in both cases.
         */
        fun bind(position: Int) {
            val tab = tabs[position]

            if (tab.title.isEmpty()) {
                showHomeTab()
            } else {
                val time = System.currentTimeMillis()
                bindTitleAndImage(tab, tab.iconPath)
                Log.d("hideKeyboard", (System.currentTimeMillis() - time).toString() + "")
            }
            setClickListeners(tab, position)
        }

        /**
         * Both lambdas keep the position and tab from this bind. The card tap posts ItemClickEvent
         * before passing the tab's URL, back and forward state and home flag to onTabSelected.
         */
        private fun setClickListeners(tab: BrowserFragment, position: Int) {
            itemView.findViewById<LinearLayout>(R.id.llMulti).setOnClickListener {
                EventBus.getDefault().post(ItemClickEvent(position))
                listener?.onTabSelected(position,
                    tab.webViewUrl,
                    tab.canGoBackState,
                    tab.canGoForwardState,
                    tab.tabId ,
                    tab.isShowingHome)
            }
            itemView.findViewById<ImageView>(R.id.imvCloseTab).setOnClickListener { view: View ->
                listener?.onTabClosed(position, tab.tabId)
            }
        }

        private fun bindTitleAndImage(tab: BrowserFragment, iconPath: String?) {
            Glide.with(context)
                .asBitmap()
                .load(tab.screenshot)
                .into(itemView.findViewById<RoundedImageView>(R.id.imvImageTab))

            val txtTitle = itemView.findViewById<TextView>(R.id.txtTitleFrag)
            txtTitle.text = tab.title
            // A screenshot, if present, was already loaded above. Only without one is the file at
            // iconPath decoded.
            if (tab.screenshot != null)
                return

            // No screenshot: fall back to the image file at the given path
            txtTitle.text = tab.title
            // decodeFile runs on the calling thread before Glide gets the bitmap, so the file at
            // iconPath is read again on every bind of a tab without a screenshot.
            Glide.with(context)
                .asBitmap()
                .load(BitmapFactory.decodeFile(iconPath))
                .into(itemView.findViewById<RoundedImageView>(R.id.imvImageTab))

        }

        /**
         * Shows the shared default bitmap and the localized home label in place of the tab's own
         * image and title.
         */
        private fun showHomeTab() {
            Glide.with(context)
                .asBitmap()
                .load(defaultBitmap)
                .into(itemView.findViewById<RoundedImageView>(R.id.imvImageTab))
            val txtTitle = itemView.findViewById<TextView>(R.id.txtTitleFrag)
            txtTitle.text = itemView.context.getString(R.string.home)
        }


        /**
         * Only the border colour changes: color_button for the card at the selected position and
         * colorWhite for the others.
         */
        fun updateHighlight(selected: Int) {
            if (selected == adapterPosition) {
                highlight()
            } else {
                unhighlight()
            }
        }

        private fun highlight() {
            val imvImageTab = itemView.findViewById<RoundedImageView>(R.id.imvImageTab)
            imvImageTab.setBorderColor(itemView.context.resources.getColor(R.color.color_button))
        }

        private fun unhighlight() {
            val imvImageTab = itemView.findViewById<RoundedImageView>(R.id.imvImageTab)
            imvImageTab.setBorderColor(itemView.context.resources.getColor(R.color.colorWhite))
        }

        /**
         * Every subscribed holder receives the event, so the card whose adapterPosition equals
         * event.position turns highlighted and all the others turn plain. selectedIndex is not
         * changed here, so a later rebind puts the highlight back where selectTab left it.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onItemClick(event: ItemClickEvent) {

            if (event.position == adapterPosition) {
                highlight()
            } else {
                unhighlight()
            }

        }
        /**
         * Every subscribed card gets the home bitmap, not just one tab, and titles are left as
         * they are. Any other action string does nothing.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onBackHome(event: BackHomePage) {
            if(event.action=="backHome"){
                val imvImageTab = itemView.findViewById<ImageView>(R.id.imvImageTab)
                Glide.with(itemView.context)
                    .asBitmap()
                    .load(defaultBitmap).into(imvImageTab)
              }

        }

    }
}
