/*
 * Fetches the messages of one session from an assistant; any ordinary exception becomes null.
 */
package app.sync

import app.runtime.AgentRuntime
import com.dalvaro.andcode.core.api.OpenCodeMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class MessageFetcher(
    private val provider: AgentRuntime,
    private val session: SessionItem,
) : suspend (CoroutineScope) -> List<OpenCodeMessage>? {

    // Returns null when loading fails; cancellation is passed on.
    override suspend fun invoke(coroutineScope: CoroutineScope): List<OpenCodeMessage>? {
        return try {
            provider.messages(session.session.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
