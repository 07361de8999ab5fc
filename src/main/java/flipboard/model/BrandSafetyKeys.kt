/*
 * Holds a list of brand safety keys, which defaults to null.
 */
package flipboard.model

class BrandSafetyKeys(val keys: List<String>? = null)
