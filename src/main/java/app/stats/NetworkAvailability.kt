package app.stats

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Network probe: returns true when the active network reports a cellular,
 * Wi-Fi, or Ethernet transport, or when no ConnectivityManager is available.
 */
internal object NetworkAvailability {
    fun isNetworkAvailable(context: Context): Boolean {
        // With no ConnectivityManager the device counts as online, so callers go ahead.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        // No active network or no capabilities means offline; other transports also return false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
