/*
 * One Antigravity chat as the app keeps it: the agy conversation it continues, its directory,
 * title, chosen provider/model and permission mode, and how many turns it has had.
 */
package app.runtime

import kotlinx.serialization.Serializable

@Serializable
data class SessionRecord(
    val id: String,
    val conversationId: String? = null,
    val directory: String = "/workspace",
    val title: String? = null,
    val archived: Boolean = false,
    val providerId: String? = null,
    val modelId: String? = null,
    val permissionMode: String? = null,
    val turnCount: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val archivedAt: Long? = null,
)
