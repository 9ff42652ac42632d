package unnamed

import android.view.View
import org.greenrobot.eventbus.EventBus

/**
 * The one event bus that every part of the app posts to and subscribes on.
 */
object AppEventBus {
    fun getDefault(): EventBus = EventBus.getDefault()

    /**
     * Keeps a list row's [subscriber] on the bus while [view] is attached to a window, so a row that
     * is detached, discarded or closed with its screen is not kept and called.
     */
    fun registerWhileAttached(subscriber: Any, view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!getDefault().isRegistered(subscriber)) getDefault().register(subscriber)
            }

            override fun onViewDetachedFromWindow(v: View) {
                getDefault().unregister(subscriber)
            }
        })
    }
}
