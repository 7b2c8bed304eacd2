/*
 * Holds a chat's texts together with a timestamp named updated.
 */
package app.sync

data class CachedChat(
    val updated: Long,
    val texts: List<String>,
)
