/*
 * Runs after an agy turn that ended with a result: republishes the chats, so that lists show the
 * new time and order of the chat that just answered.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeEvent
import kotlinx.coroutines.CoroutineScope

class ProjectSyncJob(private val service: CommandRunner) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val records = synchronized(service.records) { service.records.values.filter { !it.archived } }
        with(service) { records.forEach { events.emit(OpenCodeEvent.SessionUpdated(it.toSession())) } }
    }
}
