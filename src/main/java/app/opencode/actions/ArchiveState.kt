/*
 * What the archive works with: an archived session with the runtime it belongs to, the archive's
 * screen state (isExtractingIcon is the flag of a bulk action on its way), the two bulk actions,
 * and the step each runs on one session (BulkActionStep kind 1 restores, kind 0 deletes).
 */
package app.opencode.actions

import app.runtime.AgentRuntime
import com.dalvaro.andcode.core.api.OpenCodeSession

class SessionEntry(@JvmField val runtimeId: String, @JvmField val session: OpenCodeSession)

data class SettingsState(
    val sessions: List<SessionEntry>,
    val isLoading: Boolean,
    val isExtractingIcon: Boolean,
    val error: String?,
)

enum class SessionAction { RESTORE, DELETE }

class BulkActionStep(@Suppress("UNUSED_PARAMETER") arity: Int, @Suppress("UNUSED_PARAMETER") owner: Any?, private val kind: Int) :
    suspend (AgentRuntime, String) -> Any? {
    override suspend fun invoke(runtime: AgentRuntime, id: String): Any? =
        if (kind == 1) runtime.unarchiveSession(id) else runtime.deleteSession(id)
}
