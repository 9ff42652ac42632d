/*
 * Shows search rows made of history entries followed by text suggestions, with at most ten rows.
 * setItems replaces both lists and the total together. A position below historyItems.size is a
 * history row, and later positions are suggestion rows offset by that size. Taps pass the row's
 * text and link to the SuggestionClickListener given at construction.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elvatra.downloader.R
import com.elvatra.downloader.entities.History

class SearchSuggestionAdapter(private val listener: SuggestionClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Returned by getItemViewType; onCreateViewHolder builds a suggestion row for any type other
     * than historyViewType.
     */
    private val historyViewType = 0
    private val googleViewType = 1

    private val historyItems = ArrayList<History>()
    private val googleItems = ArrayList<String>()
    /**
     * Combined size from the last setItems, before the cap. For example, 4 history entries plus 8
     * suggestions gives 12, shown as 10 rows: 4 history rows, then the first 6 suggestions.
     */
    private var itemTotal = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            historyViewType -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false)
                HistoryViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_go, parent, false)
                SuggestionViewHolder(view)
            }
        }
    }

    // Show at most 10 entries
    override fun getItemCount(): Int = if (itemTotal >= 10) 10 else itemTotal

    /**
     * The entries are copied into the adapter's own lists, so later changes to the passed lists
     * show only after another setItems. Every call redraws all rows.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(history: ArrayList<History>, suggestions: ArrayList<String>) {
        itemTotal = history.size + suggestions.size
        historyItems.clear()
        googleItems.clear()
        historyItems.addAll(history)
        googleItems.addAll(suggestions)
        notifyDataSetChanged()
    }

    /**
     * With 3 history items, positions 0 to 2 are history rows and position 3 onward are
     * suggestions.
     */
    override fun getItemViewType(position: Int): Int {
        return if (historyItems.size > position) historyViewType else googleViewType
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HistoryViewHolder) {
            if (position < historyItems.size) {
                val history = historyItems[position]
                holder.bindHistory(history.title, history.link)
                holder.itemView.setOnClickListener {
                    // Tell the listener the item was tapped
                    listener.onSuggestionSelected(history.title, history.link)
                }
            }
        } else if (holder is SuggestionViewHolder) {
            // Suggestions are listed after the history entries
            val googlePosition = position - historyItems.size
            // With 3 history items, position 5 shows googleItems[2]. A position outside the list
            // binds nothing, and the click sends an empty link.
            if (googlePosition >= 0 && googlePosition < googleItems.size) {
                holder.bindSuggestion(googleItems[googlePosition])
                holder.itemView.setOnClickListener {
                    // Tell the listener the item was tapped
                    listener.onSuggestionSelected(googleItems[googlePosition], "")
                }
            }
        }
    }

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) ,HasItemView {

        @SuppressLint("SetTextI18n")
        fun bindHistory(title: String, link: String) {
            itemView.findViewById<TextView>(R.id.txtTitleSearch).text = title
            itemView.findViewById<TextView>(R.id.txtUrlSearch).text = link
        }

        override fun getItemView(): View {
            return itemView
        }
    }

    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) ,HasItemView {

        @SuppressLint("SetTextI18n")
        fun bindSuggestion(suggestion: String) {
            itemView.findViewById<TextView>(R.id.webTitle).text = suggestion
        }

        override fun getItemView(): View {
            return itemView
        }
    }

    // Handles a tap on a row
    interface SuggestionClickListener {
        /**
         * query is the title or suggestion text shown in the row. link is the history link, or
         * empty for a suggestion.
         */
        fun onSuggestionSelected(query: String, link: String)
    }
}
