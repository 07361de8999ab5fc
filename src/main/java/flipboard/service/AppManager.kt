/*
 * Holds the app-wide objects that other code reaches through AppManager.instance, which
 * MainApplication sets in onCreate. Context, resources and preferences are read again on every
 * access rather than stored. Device info and the network helpers are built once, when the instance
 * is made. The udid getter returns the stored id; on first use it makes a random UUID and writes
 * it back with apply, which updates the in-memory preferences at once, so a later read gets the
 * same id.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import flipboard.util.Logger
import java.util.UUID

/**
 * The app's shared parts: its context, preferences, install id, device and network.
 */
class AppManager(val appContext: Context) {
    val context: Context
        get() = appContext
    val resources: Resources
        get() = appContext.resources
    val sharedPreferences: SharedPreferences
        get() = PreferenceStore.getDefault()

    /**
     * Made on first use and kept in the preferences, so it stays the same across restarts.
     */
    val udid: String
        get() = sharedPreferences.getString("udid", null)
                ?: UUID.randomUUID().toString().also { sharedPreferences.edit().putString("udid", it).apply() }

    /**
     * Build.DEVICE and Build.MODEL are read once, when the instance is made.
     */
    val deviceInfo = DeviceInfo(Build.DEVICE, Build.MODEL)
    val networkManager = NetworkManager(appContext)
    val networkTracker = NetworkTracker()

    class DeviceInfo(val device: String, val model: String)

    class NetworkManager(context: Context) {
        // The service is looked up once per NetworkManager; both getters ask it for the network
        // that is active at the time of the call.
        private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        /**
         * "none" when no network is connected, otherwise "wifi" or "mobile" by the network's type.
         */
        val connectionType: String
            get() {
                val info = connectivityManager.activeNetworkInfo
                // Order matters: a missing or disconnected network is checked first, so only a
                // connected network reaches the type check. A connected Wi-Fi network gives
                // "wifi", and any other connected type gives "mobile".
                return when {
                    info == null || !info.isConnected -> "none"
                    info.type == ConnectivityManager.TYPE_WIFI -> "wifi"
                    else -> "mobile"
                }
            }

        /**
         * The active network's subtype, a TelephonyManager network type, or 0 without one.
         */
        val mobileNetworkType: Int
            get() = connectivityManager.activeNetworkInfo?.subtype ?: 0
    }

    class NetworkTracker {
        fun trackNetworkUrl(url: String) {
            // Logs only while the main logger is enabled, which is its default, at debug level
            // under the shared tag.
            if (Logger.main.isEnabled) {
                Log.d(Logger.tag, "network: $url")
            }
        }
    }

    companion object {
        /**
         * Set by MainApplication.onCreate; reading it before then throws
         * UninitializedPropertyAccessException, and PreferenceStore depends on it.
         */
        lateinit var instance: AppManager
    }
}
