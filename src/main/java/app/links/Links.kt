/*
 * Links found in chat messages (ItemMapper kinds 23 to 25): the pattern of a web address, and a
 * link to open.
 */
package app.links

object LinkPatterns {
    /** An http or https address, up to the first space, quote or bracket. */
    val urlRegex = Regex("https?://[^\\s<>()\\[\\]\"']+")
}

/** A link to open; [inApp] is false for a link found in a message's text. */
data class LinkTarget(val url: String, val inApp: Boolean)
