/*
 * Looks up a session's parent and, when one exists, records it in the view model's UI state.
 */
package app.chat

import app.runtime.AgentRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class SessionTitleLoader(
    private val viewModel: ChatSessionViewModel,
    private val repository: AgentRuntime,
    private val sessionId: String,
    private val forceNew: Boolean,
) {

    suspend fun run(scope: CoroutineScope) {
        // Stops with no state change when the session lookup fails, returns null or finds no
        // parent. A failed parent lookup still records the parent id, with an empty title and a
        // null directory.
        val session = runCatching { repository.session(sessionId) }.getOrNull() ?: return
        val parentId = session.parentId ?: return
        val parent = runCatching { repository.session(parentId) }.getOrNull()
        val title = parent?.title.orEmpty()
        viewModel._state.update { current ->
            // Only attach the parent to the state if the user is still on the same session.
            if (current.activeSessionId == sessionId) {
                // forceNew can turn isReadOnly on but never turns it off.
                current.copy(
                    parentSession = ParentSessionRef(parentId, title, parent?.directory),
                    isReadOnly = current.isReadOnly || forceNew,
                )
            } else {
                current
            }
        }
    }
}
