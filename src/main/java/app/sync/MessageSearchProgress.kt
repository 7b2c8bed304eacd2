/*
 * Snapshot of a running search: hits so far, items searched, total items.
 */
package app.sync

data class MessageSearchProgress(
    val hits: List<MessageSearchHit>,
    val searched: Int,
    val total: Int,
)
