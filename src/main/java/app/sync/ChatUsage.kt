/*
 * Pairs a session reference with its possibly null turns and two status flags.
 */
package app.sync

data class ChatUsage(
    override val ref: SessionItem,
    val turns: List<*>?,
    val unreadable: Boolean = false,
    val untracked: Boolean = false,
) : app.runtime.SessionEntry
