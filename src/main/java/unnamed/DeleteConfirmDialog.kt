/*
 * Shows a yes/cancel confirm dialog on dialog_delete. Cancel only dismisses. Yes, once build has
 * bound it, sends DownloadService a start intent with IS_CANCEL, calls the listener's onConfirm,
 * and dismisses.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView
import com.elvatra.downloader.R
import com.elvatra.downloader.service.DownloadService

/**
 * Confirmation dialog when deleting an item
 */
class DeleteConfirmDialog(context: Context) : Dialog(context) {
    private var callback: DeleteConfirmListener? = null

    /**
     * Must be called for the yes button to work, because bindYesButton runs only from here.
     */
    fun build(): DeleteConfirmDialog{
        bindYesButton()
        return this
    }

    /**
     * Handle the confirm button click
     */
    private fun bindYesButton(){
        findViewById<TextView>(R.id.txtYest)!!.setOnClickListener {

            val intent = Intent(context, DownloadService::class.java)
            intent.putExtra("IS_CANCEL", true)
            context.startService(intent)
            // setCallback must be called before yes is tapped. A null callback throws here, after
            // the cancel intent has already gone out.
            callback!!.onConfirm()
            dismiss()
        }
    }

    fun setCallback(callback: DeleteConfirmListener){
        this.callback = callback
    }

    interface DeleteConfirmListener {
        fun onConfirm()
    }

    init {
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        context.setTheme(R.style.ThemeDialog)
        setContentView(R.layout.dialog_delete)

        findViewById<TextView>(R.id.txtCancel)!!.setOnClickListener {
            dismiss()
        }
    }
}
