/*
 * Stops M3u8Service when a connectivity broadcast reports network state 0 and starts it for any
 * other state. Other actions, a null context, and a null intent or action are ignored.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.elvatra.downloader.service.M3u8Service

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return //条件成立，直接返回
        val action: String = intent?.action ?: return

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            val netWorkState: Int = NetworkStatus.getNetworkState(context)
            if (netWorkState == 0) {
                val i = Intent(context, M3u8Service::class.java) //服务杀死
                context.stopService(i)
            } else {
                // startService can throw, for example when the app may not start services from the
                // background. The exception is only printed, so the broadcast still ends normally.
                try {
                    val i = Intent(context, M3u8Service::class.java) //再恢复
                    context.startService(i)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
