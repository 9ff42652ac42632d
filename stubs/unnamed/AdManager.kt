// Stand-in for the maker's ad SDK (an ad service, not rebuilt here): it has no ad to give.
// A load reports failure soon after, posted on the main looper as an ad SDK calls back;
// hasAd is always false and showAd shows nothing.
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup

interface AdListener {
    fun onAdLoaded()
    fun onAdFailed()
}

object AdManager {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun isEnabled(context: Context?): Boolean = true

    fun loadAd(context: Context?, key: String, listener: AdListener) {
        Log.d("AdManager", "no ad for $key")
        mainHandler.post { listener.onAdFailed() }
    }

    fun hasAd(context: Context?, key: String?): Boolean = false

    fun showAd(context: Context?, key: String?, container: ViewGroup?, layoutId: Int) {
        Log.d("AdManager", "no ad to show for $key")
    }
}

class AdConfig private constructor() {
    class Builder(context: Context) {
        fun build(): AdConfig = AdConfig()
    }
}

class AdSdk private constructor() {
    fun init(config: AdConfig) {}

    companion object {
        private val instance = AdSdk()
        fun getInstance(): AdSdk = instance
    }
}
