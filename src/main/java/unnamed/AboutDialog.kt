/*
 * Shows the app's about dialog. Construction sets a transparent, untitled window and the
 * dialog_about layout, shows the version name, and wires two buttons: one closes the dialog, the
 * other opens the app's store page and then closes it.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Window
import android.widget.TextView
import com.elvatra.downloader.R

/**
 * About screen dialog
 */
class AboutDialog(context: Context) : Dialog(context) {
    /**
     * Returns this unchanged so callers can chain calls, because all setup already ran in init.
     */
    fun build(): AboutDialog{
        return this
    }

    /**
     * Handle click events of the buttons
     */
    private fun bindButtons(){
        // Close the about dialog
        findViewById<TextView>(R.id.txtCloseAbout)!!.setOnClickListener {
            dismiss()
        }

        // Open the app's store page
        findViewById<TextView>(R.id.txtCheckUpdate)!!.setOnClickListener {
            // The store page address is built from this app's own package name, so it always
            // matches the installed package id.
            val appPackageName: String = context.packageName

            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
            dismiss()
        }
    }

    init {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // requestWindowFeature has to run before setContentView. bindButtons comes after
        // setContentView so the buttons exist when it looks them up.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        context.setTheme(R.style.ThemeDialog)
        setContentView(R.layout.dialog_about)

        bindButtons()
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val version = pInfo.versionName

        findViewById<TextView>(R.id.txtVersion)!!.text =
            context.getString(R.string.about_Version) + " " + version
    }
}
