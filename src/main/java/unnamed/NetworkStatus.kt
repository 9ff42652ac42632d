/*
 * Reduces the active network to a small code. A missing or unconnected network is checked first,
 * then Wi-Fi, and every other transport shares one code.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager

/**
 * 0: no connection, 1: Wi-Fi, 2: any other connection (mobile data, ethernet...).
 */
object NetworkStatus {

    fun getNetworkState(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return when {
            // A network that is present but not connected also counts as none.
            info == null || !info.isConnected -> 0
            info.type == ConnectivityManager.TYPE_WIFI -> 1
            else -> 2
        }
    }
}
