/*
 * Shows a browser action menu as a side popup and passes each tap to a MenuCallback, closing the
 * popup after every action. Back, forward and desktop-mode states live in three private
 * SharedPreferences files, each under the key "isIntro" with a default of false, so they persist
 * across menus and app runs. Callers set the callback and then call show(); setBackEnabled and
 * setForwardEnabled work before or during display, since they save the state and also restyle the
 * current view when one exists. The desktop toggle reads its current state from the check icon's
 * visibility.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.elvatra.downloader.R

class BrowserMenuPopup(private val context: Context) {

    /**
     * Null until setCallback is called; until then taps only dismiss the popup.
     */
    private var callback: MenuCallback? = null
    /**
     * Holds the most recently inflated menu so the enabled setters can restyle it after show(); it
     * is null before the first show, so those setters then only save state.
     */
    private var menuView: View? = null

    interface MenuCallback {
        fun onBack()
        fun onForward()
        fun onHome()
        fun onReload()
        fun onNewTab()
        fun onHistory()
        fun onCopyLink()
        fun onShare()
        fun onDesktopToggled(enabled: Boolean)
    }

    fun show() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        menuView = inflater.inflate(R.layout.item_menu, null)
        // Width is 250dp converted to pixels and height fills the parent; the last argument makes
        // the popup focusable so it takes input focus.
        val popupWindow = PopupWindow(menuView, AppUtils.dpToPx(250.0f), ViewGroup.LayoutParams.MATCH_PARENT, true)

        popupWindow.isOutsideTouchable = true
        popupWindow.showAtLocation(menuView, Gravity.RIGHT, 0, 0)

        // The desktop icon must match the stored setting before clicks are bound, because the
        // desktop toggle decides the new state from that icon's visibility.
        updateDesktopIcon(menuView!!)
        bindMenuClicks(menuView!!, popupWindow)
        updateBackAlpha()
        updateForwardAlpha()
    }

    private fun updateForwardAlpha() {
        if (isForwardEnabled()) {
            menuView?.findViewById<ImageView>(R.id.imvForward)?.alpha = 1f
        } else {
            menuView?.findViewById<ImageView>(R.id.imvForward)?.alpha = 0.5f
        }
    }


    private fun updateBackAlpha() {
        if (isBackEnabled()) {
            menuView?.findViewById<ImageView>(R.id.imvBack)?.alpha = 1f
        } else {
            menuView?.findViewById<ImageView>(R.id.imvBack)?.alpha = 0.5f
        }
    }

    /**
     * Saves the state first so a later show() restores it, then dims or undims the current back
     * icon if a menu view exists.
     */
    fun setBackEnabled(enabled: Boolean) {
        saveBackEnabled(enabled)
        updateBackAlpha()
        if (enabled) {
            menuView?.findViewById<ImageView>(R.id.imvBack)?.alpha = 1f
        } else {
            menuView?.findViewById<ImageView>(R.id.imvBack)?.alpha = 0.5f
        }
    }

    fun setForwardEnabled(enabled: Boolean) {
        saveForwardEnabled(enabled)
        updateForwardAlpha()
        if (enabled) {
            menuView?.findViewById<ImageView>(R.id.imvForward)?.alpha = 1f
        } else {
            menuView?.findViewById<ImageView>(R.id.imvForward)?.alpha = 0.5f
        }
    }

    /**
     * Each action calls the callback before dismissing; the two outside layouts only dismiss.
     */
    private fun bindMenuClicks(view: View, popupWindow: PopupWindow) {
        view.findViewById<ImageView>(R.id.imvBack).setOnClickListener {
            callback?.onBack()
            popupWindow.dismiss()
        }
        view.findViewById<ImageView>(R.id.imvForward).setOnClickListener {
            callback?.onForward()
            popupWindow.dismiss()
        }
        view.findViewById<ImageView>(R.id.imvHome).setOnClickListener {
            callback?.onHome()
            popupWindow.dismiss()
        }
        view.findViewById<ImageView>(R.id.imvReload).setOnClickListener {
            callback?.onReload()
            popupWindow.dismiss()
        }
        view.findViewById<TextView>(R.id.txtNewTap).setOnClickListener {
            callback?.onNewTab()
            popupWindow.dismiss()
        }
        view.findViewById<TextView>(R.id.txtHistory).setOnClickListener {
            callback?.onHistory()
            popupWindow.dismiss()
        }
        view.findViewById<TextView>(R.id.txtCopyLink).setOnClickListener {
            callback?.onCopyLink()
            popupWindow.dismiss()
        }
        view.findViewById<TextView>(R.id.txtShare).setOnClickListener {
            callback?.onShare()
            popupWindow.dismiss()
        }
        view.findViewById<TextView>(R.id.txtDektop).setOnClickListener {
            // A GONE icon means desktop mode is off, so this tap turns it on; any other visibility
            // counts as on and turns it off. Example: stored false, icon GONE, tap sends true,
            // saves true and shows the icon.
            if (view.findViewById<ImageView>(R.id.imvDesktop).visibility == View.GONE) {
                callback?.onDesktopToggled(true)
                saveDesktopEnabled(true)
                view.findViewById<ImageView>(R.id.imvDesktop).visibility = View.VISIBLE
                popupWindow.dismiss()
            } else {
                callback?.onDesktopToggled(false)
                view.findViewById<ImageView>(R.id.imvDesktop).visibility = View.GONE
                saveDesktopEnabled(false)
                popupWindow.dismiss()
            }
        }
        view.findViewById<RelativeLayout>(R.id.rlOut).setOnClickListener {
            popupWindow.dismiss()
        }
        view.findViewById<RelativeLayout>(R.id.rlButtonOut).setOnClickListener {
            popupWindow.dismiss()
        }
    }

    /**
     * Only ever makes the icon visible; when the stored value is false the icon keeps the
     * visibility it was inflated with.
     */
    private fun updateDesktopIcon(view: View) {
        if (isDesktopEnabled()) {
            view.findViewById<ImageView>(R.id.imvDesktop).visibility = View.VISIBLE
        }
    }

    fun setCallback(callback: MenuCallback) {
        this.callback = callback
    }

    /**
     * Uses key "isIntro" in file "DeskTop"; the back and forward helpers use the same key in
     * separate files "back" and "fow", so the three values stay independent.
     */
    private fun isDesktopEnabled(): Boolean {
        return context.getSharedPreferences("DeskTop", Context.MODE_PRIVATE).getBoolean("isIntro", false)
    }

    /**
     * apply() writes asynchronously, so later reads in this process see the value even if it has
     * not reached disk yet.
     */
    private fun saveDesktopEnabled(enabled: Boolean) {
        val shared = context.getSharedPreferences("DeskTop", Context.MODE_PRIVATE)
        shared.edit().apply {
            putBoolean("isIntro", enabled)
            apply()
        }
    }

    private fun isBackEnabled(): Boolean {
        return context.getSharedPreferences("back", Context.MODE_PRIVATE).getBoolean("isIntro", false)
    }

    private fun saveBackEnabled(enabled: Boolean) {
        val shared = context.getSharedPreferences("back", Context.MODE_PRIVATE)
        shared.edit().apply {
            putBoolean("isIntro", enabled)
            apply()
        }
    }

    private fun isForwardEnabled(): Boolean {
        return context.getSharedPreferences("fow", Context.MODE_PRIVATE).getBoolean("isIntro", false)
    }

    private fun saveForwardEnabled(enabled: Boolean) {
        val shared = context.getSharedPreferences("fow", Context.MODE_PRIVATE)
        shared.edit().apply {
            putBoolean("isIntro", enabled)
            apply()
        }
    }
}
