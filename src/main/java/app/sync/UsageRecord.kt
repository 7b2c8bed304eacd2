/*
 * Token and cost usage of one assistant message, the cached usage of one session, and the progress
 * of a usage load over many sessions.
 */
package app.sync

data class UsageRecord(
    val created: Long,
    val model: String,
    val input: Long,
    val output: Long,
    val reasoning: Long,
    val cacheRead: Long,
    val cacheWrite: Long,
    val cost: Double?,
)

/** A session's usage records, valid while the session's update stamp is [updatedAt]. */
data class CacheEntry(val updatedAt: Long, val records: List<UsageRecord>)

data class UsageProgress(val done: Int, val total: Int, val results: List<ChatUsage>)
