package unnamed

import android.view.View

/**
 * A view holder that hands out the view of its row.
 */
interface HasItemView {
    fun getItemView(): View
}
