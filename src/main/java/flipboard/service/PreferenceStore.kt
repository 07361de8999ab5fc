/*
 * Gives the app context's default shared preferences, so AppManager.instance must already be set.
 */
package flipboard.service

import android.content.SharedPreferences
import android.preference.PreferenceManager

object PreferenceStore {
    @JvmStatic
    fun getDefault(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppManager.instance.appContext)
}
