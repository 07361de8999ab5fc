/*
 * Picks the ad server base URL: a value stored under server_ad_baseurl in the default preferences
 * wins, and the bundled resource string is used only when that key is absent.
 */
package flipboard.activities

import core.app.R
import core.util.getStringOrNull
import flipboard.service.AppManager
import flipboard.service.PreferenceStore

object ServerSettings {
    /**
     * The ad server chosen in the settings, or the default one.
     */
    @JvmStatic
    fun getAdServerBaseUrl(): String = PreferenceStore.getDefault().getStringOrNull("server_ad_baseurl")
            ?: AppManager.instance.resources.getString(R.string.ad_server_base_url)
}
