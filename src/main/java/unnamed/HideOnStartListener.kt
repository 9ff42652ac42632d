/*
 * Sets its view to GONE the moment the attached ViewAnimator animation starts.
 */
package unnamed

import android.view.View
import com.github.florent37.viewanimator.AnimationListener

internal class HideOnStartListener(private val view: View) : AnimationListener.Start {

    override fun onStart() {
        view.visibility = View.GONE
    }
}
