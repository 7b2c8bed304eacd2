/*
 * Reads a single thread by id through the host's installer and returns the result.
 */
package app.runtime

import kotlinx.coroutines.CoroutineScope

class ClientCallJob(
    private val host: ProjectContext,
    private val threadId: String,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = host.installer.readThread(threadId)
}
