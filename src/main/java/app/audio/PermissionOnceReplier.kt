/*
 * Replies ONCE with the flag false to a permission request, and runCatching swallows any failure
 * so nothing is reported.
 */
package app.audio

import com.dalvaro.andcode.core.api.PermissionRequest
import app.runtime.AgentRuntime
import app.runtime.PermissionChoice
import kotlinx.coroutines.CoroutineScope

internal class PermissionOnceReplier(private val session: AgentRuntime, private val request: PermissionRequest) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            session.respondToPermission(request.sessionId, request.id, PermissionChoice.ONCE, false)
        }
    }
}
