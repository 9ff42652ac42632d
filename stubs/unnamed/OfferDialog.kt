// Stand-in for the maker's billing offer dialog (not served by any registry here): the user is
// unpaid and nothing can be bought here, so there is no offer to show; show() logs that and takes
// the continue path, running the Runnable on the activity's main thread.
package unnamed

import android.app.Activity
import android.util.Log

class OfferDialog(private val activity: Activity, private val onContinue: Runnable) {
    fun show(from: String) {
        Log.i("OfferDialog", "no offer to show (from $from): unpaid, nothing purchasable")
        activity.runOnUiThread(onContinue)
    }
}
