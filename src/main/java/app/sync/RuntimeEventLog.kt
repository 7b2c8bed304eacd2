/*
 * Event record stamped with wall-clock milliseconds at construction unless given.
 */
package app.sync

data class RuntimeEventLog(
    val timestamp: Long = System.currentTimeMillis(),
    val title: String,
    val detail: String? = null,
    val sessionId: String? = null,
)
