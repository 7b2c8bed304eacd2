/*
 * Confirms a pending permission request through the agent runtime and, only once the runtime
 * reports success, clears that request from the stored defaults.
 */
package app.opencode.session

import com.dalvaro.andcode.core.api.PermissionRequest
import app.runtime.AgentRuntime
import app.runtime.PermissionChoice

internal suspend fun AgentRuntime.acceptPermission(
    request: PermissionRequest,
    provider: PermissionChoice,
    persist: Boolean,
    store: DefaultsHolder,
) {
    val accepted = respondToPermission(request.sessionId, request.id, provider, persist)
    // A refused reply throws IllegalStateException here, so the pending request stays in the
    // repository.
    check(accepted) { "Permission ${request.id} was not accepted" }
    store.repository.clearPermission(request.id)
}
