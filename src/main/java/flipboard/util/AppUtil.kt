/*
 * Builds a user agent by appending "package/versionName" to the given one, reading the version
 * from the package manager on each call; for example "UA" becomes "UA core.app/1.0".
 */
package flipboard.util

import flipboard.service.AppManager

object AppUtil {
    /**
     * Appends the app's package name and version name to the default user agent.
     */
    @JvmStatic
    fun formatUserAgent(defaultUserAgent: String): String {
        val context = AppManager.instance.appContext
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return "$defaultUserAgent ${context.packageName}/$versionName"
    }
}
