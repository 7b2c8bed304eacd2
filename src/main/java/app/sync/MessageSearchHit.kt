/*
 * One search result: a session, whether its title matched, match count, snippet and match offset.
 */
package app.sync

data class MessageSearchHit(
    override val ref: SessionItem,
    val titleMatch: Boolean,
    val messageMatches: Int,
    val snippet: String,
    val snippetMatchStart: Int,
) : app.runtime.SessionEntry
