/*
 * Gives both user agents as one pair; System.getProperty returns null when http.agent is unset, so
 * the second part may be null.
 */
package core.util

import android.content.Context
import android.webkit.WebSettings

object UserAgentProvider {
    /**
     * The WebView's default user agent and the system's http.agent.
     */
    @JvmStatic
    fun getUserAgents(context: Context): Pair<String?, String?> =
            Pair(WebSettings.getDefaultUserAgent(context), System.getProperty("http.agent"))
}
