/*
 * A title and a list of untyped, string-keyed item maps, both optional.
 */
package flipboard.model

class FeedItemStream(val title: String? = null, val items: List<Map<String, Any?>>? = null)
