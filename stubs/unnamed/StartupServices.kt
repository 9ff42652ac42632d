// Stand-in for the maker's start-up, tracking and feedback services (not served by any registry
// here): Bootstrap hands the config to its listener, tracked events go to the log, and feedback
// is kept in the SharedPreferences file "feedback" (keys "rating" and "text").
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.elvatra.downloader.R

open class BaseApplication : Application()

class StartupConfig(val privacyUrl: String)

object StartupHelper {
    fun createConfig(context: Context) = StartupConfig(privacyUrl(context))

    fun privacyUrl(context: Context): String = context.getString(R.string.privacy_url)

    fun start(activity: Activity) {
        TrackerService.track("app_start", Bundle().apply { putString("screen", activity.javaClass.simpleName) })
    }

    fun saveFeedback(context: Context, rating: Int, text: String) {
        context.getSharedPreferences("feedback", Context.MODE_PRIVATE).edit()
            .putInt("rating", rating)
            .putString("text", text)
            .apply()
    }
}

object Bootstrap {
    fun run(config: StartupConfig, listener: DefaultBootstrapListener) {
        listener.onReady(config)
    }
}

class DefaultBootstrapListener(private val application: Application) {
    fun onReady(config: StartupConfig) {
        Log.i("Bootstrap", "${application.packageName} started, privacy policy ${config.privacyUrl}")
    }
}

object ComponentRegistry {
    fun register(vararg classes: Class<*>) {}
}

object TrackerService {
    fun track(event: String, params: Bundle) {
        Log.i("TrackerService", "$event $params")
    }
}

object Analytics {
    fun logEvent(context: Context?, event: String, params: Bundle) {
        TrackerService.track(event, params)
    }
}
