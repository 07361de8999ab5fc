/*
 * Reads one comma-separated preference string and splits it on commas into a list of entries, or
 * gives null when the key is unset.
 */
package core.experiments

import core.util.getStringOrNull
import flipboard.service.PreferenceStore

object Experiments {
    /**
     * The running experiments, kept as one comma-separated string of "id:group" entries; null
     * when none run.
     */
    @JvmStatic
    fun getRunningExperimentsList(): List<String>? =
            PreferenceStore.getDefault().getStringOrNull("running_experiments")?.split(",")
}
