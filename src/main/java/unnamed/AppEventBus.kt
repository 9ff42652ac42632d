package unnamed

import org.greenrobot.eventbus.EventBus

/**
 * The one event bus that every part of the app posts to and subscribes on.
 */
object AppEventBus {
    fun getDefault(): EventBus = EventBus.getDefault()
}
