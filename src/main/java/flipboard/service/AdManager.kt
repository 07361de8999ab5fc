/*
 * Holds the ads logger and reads use_custom_pivot, which is false unless set.
 */
package flipboard.service

import flipboard.util.Logger

object AdManager {
    val log = Logger("ads")

    @JvmStatic
    fun shouldUseCustomPivot(): Boolean = PreferenceStore.getDefault().getBoolean("use_custom_pivot", false)
}
