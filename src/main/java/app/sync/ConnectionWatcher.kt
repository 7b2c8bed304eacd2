/*
 * Fetches the messages of one session from an assistant. A null reply becomes an empty list, and
 * any ordinary exception becomes null.
 */
package app.sync

import app.assistant.Assistant
import com.dalvaro.andcode.core.api.OpenCodeMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class MessageFetcher(
    private val provider: Assistant,
    private val session: SessionItem,
) : suspend CoroutineScope.() -> List<OpenCodeMessage>? {

    // Returns null when loading fails; cancellation is passed on.
    override suspend fun invoke(coroutineScope: CoroutineScope): List<OpenCodeMessage>? {
        return try {
            // A null reply counts as success with no messages, which is different from a failure.
            provider.fetchMessages(session.session.id) ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
