/*
 * Sends one permission answer to the agent runtime and shows the result in the owner's UI state.
 */
package app.chat

import app.runtime.AgentRuntime
import app.runtime.PermissionChoice
import com.dalvaro.andcode.core.api.PermissionRequest
import kotlinx.coroutines.flow.update

internal class PermissionResponseHandler(
    private val runtime: AgentRuntime,
    private val request: PermissionRequest,
    private val choice: PermissionChoice,
    private val approved: Boolean,
    private val owner: ChatSessionViewModel,
    private val sessionId: String,
) {

    suspend fun run() {
        // Catches any exception from respond, which leaves three outcomes. A true result removes
        // matching pending entries and then notifies the owner. A false result sets a fixed error
        // message. A thrown error sets a message built from the exception, with "Operation failed"
        // passed as the fallback.
        val result = runCatching {
            // The runtime call uses the request's own session and id. The sessionId field is used
            // only for the state filter and the callback.
            runtime.respondToPermission(request.sessionId, request.id, choice, approved)
        }
        if (result.isSuccess && result.getOrThrow()) {
            owner._state.update { current ->
                current.copy(
                    pendingPermissions = current.pendingPermissions.filter { it.id != sessionId },
                )
            }
            owner.onPermissionResolved(sessionId)
        } else if (result.isSuccess) {
            owner._state.update { current ->
                current.copy(errorMessage = "The agent could not apply that permission response")
            }
        }
        result.exceptionOrNull()?.let { error ->
            owner._state.update { current ->
                current.copy(
                    errorMessage = errorText(error, "Operation failed"),
                )
            }
        }
    }
}
