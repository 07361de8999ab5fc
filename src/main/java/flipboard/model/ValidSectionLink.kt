/*
 * Pairs a section's remote id with its display title, both required.
 */
package flipboard.model

class ValidSectionLink(val remoteId: String, val title: String)
