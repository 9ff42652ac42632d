/*
 * Shows a feedback dialog that saves a rating with typed text, thanks the user and marks the app
 * as rated. Click handlers are attached only by withType, so it must be called before showing for
 * the buttons to respond. With the "ratefinish" type, a RateMessage is also posted on the EventBus
 * whether the user submits or closes.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.elvatra.downloader.R
import org.greenrobot.eventbus.EventBus

class FeedbackDialog(context: Context, private var rating: Int) : Dialog(context) {
    init {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        context.setTheme(R.style.ThemeDialog)
        setContentView(R.layout.dialog_feedback)
    }

    fun getRating(): Int {
        return rating
    }

    fun withType(type: String): FeedbackDialog {
        bindButtons(type)
        return this
    }

    private fun bindButtons(type: String) {
        findViewById<TextView>(R.id.btnFeedback).setOnClickListener {
            // The rating comes from the constructor, not from this dialog's views.
            StartupHelper.saveFeedback(context, getRating(),
                findViewById<EditText>(R.id.edtFeedback).text.toString())
            Toast.makeText(context, context.resources.getString(R.string.feed_back_thank), Toast.LENGTH_LONG).show()

            AppUtils.markRated(context)
            if (type == "ratefinish") {
                EventBus.getDefault().post(RateMessage("ratefinish"))
            }

            this.dismiss()
        }

        // Any type other than "ratefinish" closes without posting an event.
        if (type == "ratefinish") {
            findViewById<TextView>(R.id.txtCloseFeed).setOnClickListener {
                EventBus.getDefault().post(RateMessage("ratefinish"))
                this.dismiss()
            }
        } else {
            findViewById<TextView>(R.id.txtCloseFeed).setOnClickListener {
                this.dismiss()
            }
        }
    }
}
