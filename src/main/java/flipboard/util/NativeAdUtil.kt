/*
 * Reads enable_native_ads, which is true unless it is set to false.
 */
package flipboard.util

import flipboard.service.PreferenceStore

object NativeAdUtil {
    @JvmStatic
    fun isEnabled(): Boolean = PreferenceStore.getDefault().getBoolean("enable_native_ads", true)
}
