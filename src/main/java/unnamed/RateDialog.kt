/*
 * Asks the user for a star rating. A rating above 3 opens the app's Play Store page and marks the
 * app as rated, while a rating from 1 up to 3 opens a FeedbackDialog with the whole-number rating.
 * The type passed to configure() decides what closing does: "ratefinish" posts a RateMessage to
 * the bus, and any other type just dismisses.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.Window
import android.widget.TextView
import com.elvatra.downloader.R
import com.willy.ratingbar.BaseRatingBar
import com.willy.ratingbar.ScaleRatingBar
import org.greenrobot.eventbus.EventBus

class RateDialog(context: Context) : Dialog(context) {
    /**
     * Time of the last accepted tap on the rate button, on the elapsedRealtime clock; taps less
     * than 1000 ms after it are dropped.
     */
    var lastClickTime: Long = 0

    init {
        if (window != null) {
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        context.setTheme(R.style.ThemeDialog)
        setContentView(R.layout.dialog_rate)
    }

    /**
     * Must be called after construction to install the listeners; returns this for chaining.
     */
    fun configure(type: String): RateDialog {
        setupRating(type)
        return this
    }

    private fun setupRating(type: String) {
        findViewById<ScaleRatingBar>(R.id.simpleRatingBar).setOnRatingChangeListener(BaseRatingBar.OnRatingChangeListener { baseRatingBar, rating, fromUser ->
            if (rating < 1) {
                findViewById<TextView>(R.id.ripRateNow).isEnabled = false
                findViewById<TextView>(R.id.ripRateNow).alpha = 0.5f
            } else {
                findViewById<TextView>(R.id.ripRateNow).isEnabled = true
                findViewById<TextView>(R.id.ripRateNow).alpha = 1f
                findViewById<TextView>(R.id.ripRateNow).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Ignore repeated taps within one second
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return
                        }
                        lastClickTime = SystemClock.elapsedRealtime()
                        // For example, 3.5 opens the store, while 3.0 goes to feedback.
                        if (rating > 3) {
                            val appPackageName = context.packageName
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${appPackageName}")))
                            AppUtils.markRated(context)
                            // With "ratefinish" a RateMessage is posted, but this path does not
                            // dismiss the dialog.
                            if (type == "ratefinish") {
                                EventBus.getDefault().post(RateMessage("ratefinish"))
                            } else {
                                dismiss()
                            }
                        } else {
                            // toInt truncates, so 2.5 stars passes 2.
                            FeedbackDialog(context, rating.toInt()).withType(type).show()
                            dismiss()
                        }
                    }
                })
            }
        })

        if (type == "ratefinish") {
            // In the ratefinish flow, closing posts the same RateMessage before dismissing.
            findViewById<TextView>(R.id.txtCloseRate).setOnClickListener {
                EventBus.getDefault().post(RateMessage("ratefinish"))
                dismiss()
            }
        } else {
            findViewById<TextView>(R.id.txtCloseRate).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                }
            })
        }
    }
}
