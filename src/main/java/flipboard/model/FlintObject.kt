/*
 * An open answer type with a success flag, false by default, and an optional message.
 */
package flipboard.model

open class FlintObject(val success: Boolean = false, val message: String? = null)
