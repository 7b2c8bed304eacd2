/*
 * One Claude Code session as the app keeps it in claude-sessions.json: the session, the model it
 * runs on (the default model unless chosen otherwise), its effort variant, permission mode and
 * whether it is archived.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeSession
import kotlinx.serialization.Serializable

@Serializable
data class StoredSession(
    val session: OpenCodeSession,
    val defaultModel: String?,
    val model: String = defaultModel ?: "sonnet",
    val variant: String? = null,
    val permissionMode: String,
    val archived: Boolean = false,
)
