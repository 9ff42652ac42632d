/*
 * Posts an EvenLoadAds event on the default EventBus when an ad loads, and ignores failures.
 */
package unnamed

import org.greenrobot.eventbus.EventBus

/**
 * Process Fragment Ad callback
 */
class ProcessAdCallback : AdListener {
    override fun onAdLoaded() {
        EventBus.getDefault().post(EvenLoadAds("s"))
    }

    override fun onAdFailed() {}

}
