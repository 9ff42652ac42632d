package unnamed

import android.view.View
import org.greenrobot.eventbus.EventBus

/**
 * The app's use of greenrobot's EventBus, the one bus that every part posts to and subscribes on.
 */
object AppEventBus {
    /**
     * Keeps a list row's [subscriber] on the bus while [view] is attached to a window, so a row that
     * is detached, discarded or closed with its screen is not kept and called.
     */
    fun registerWhileAttached(subscriber: Any, view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber)
            }

            override fun onViewDetachedFromWindow(v: View) {
                EventBus.getDefault().unregister(subscriber)
            }
        })
    }
}
