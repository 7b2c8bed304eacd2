/*
 * Captures the providers to install and whether to start the server, then installs and starts the
 * runtime through the service's manager when invoked (the service's install-and-start request).
 */
package app.runtime

import com.dalvaro.andcode.runtime.local.LocalRuntimeService

class SessionSyncJob(
    val service: LocalRuntimeService,
    val sessionIds: Set<String>,
    val keepAlive: Boolean,
) : suspend () -> Unit {

    override suspend fun invoke() {
        service.manager.installAndStart(sessionIds, keepAlive)
    }
}
