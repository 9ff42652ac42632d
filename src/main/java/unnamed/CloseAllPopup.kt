/*
 * Shows a small focusable popup near the top right with one close-all item. Tapping the item calls
 * the listener's onCloseAll, then dismisses the popup.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.PopupWindow
import android.widget.TextView
import com.elvatra.downloader.R

/**
 * Popup to close all tabs
 */
class CloseAllPopup
    (private val context: Context, private val listener: CloseAllListener) {

    fun showPopup(){
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // inflate the popup content
        val popUpView = layoutInflater.inflate(R.layout.item_close_alltab, null)
        // set window popup
        val widthPopup = AppUtils.dpToPx(140f)
        val heightPopup = AppUtils.dpToPx(60f)
        // The size is 140 by 60 dp converted to pixels. true makes the popup focusable, and
        // outside touches dismiss it. The 48, 48 offsets below are raw pixels, not dp.
        val popupWindow = PopupWindow(popUpView, widthPopup, heightPopup, true)
        popupWindow.isOutsideTouchable = true
        popupWindow.showAtLocation(popUpView, Gravity.TOP or Gravity.RIGHT, 48, 48)

        popUpView.findViewById<TextView>(R.id.txtCloseAll)!!.setOnClickListener {
            listener.onCloseAll()
            popupWindow.dismiss()
        }
    }

    interface CloseAllListener {
        fun onCloseAll()
    }

}
