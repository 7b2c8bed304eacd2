/*
 * Replies ONCE with the flag false to a permission request; when the reply fails, onFailure runs
 * (the assistant then asks the user).
 */
package app.audio

import app.chat.runCatchingCancellable
import com.dalvaro.andcode.core.api.PermissionRequest
import app.runtime.AgentRuntime
import app.runtime.PermissionChoice
import kotlinx.coroutines.CoroutineScope

internal class PermissionOnceReplier(private val session: AgentRuntime, private val request: PermissionRequest, private val onFailure: () -> Unit) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatchingCancellable {
            session.respondToPermission(request.sessionId, request.id, PermissionChoice.ONCE, false)
        }.onFailure { onFailure() }
    }
}
