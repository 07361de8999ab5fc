/*
 * A name paired with an on/off flag; every logger shares the tag "App", and main is enabled.
 */
package flipboard.util

class Logger(val name: String, val isEnabled: Boolean = true) {
    companion object {
        const val tag = "App"
        val main = Logger("main")
    }
}
