/*
 * Captures session ids and a keep-alive flag, then syncs them through the service's manager when
 * invoked.
 */
package app.runtime

import com.dalvaro.andcode.runtime.local.LocalRuntimeService

class SessionSyncJob(
    val service: LocalRuntimeService,
    val sessionIds: Set<String>,
    val keepAlive: Boolean,
) : suspend () -> Unit {

    override suspend fun invoke() {
        service.manager.syncSessions(sessionIds, keepAlive)
    }
}
