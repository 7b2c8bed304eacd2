/*
 * Collects the runtime's event stream into OpenCodeEventHandler and routes any upstream failure to
 * StatusMergeCoroutine; the call suspends until the stream ends.
 */
package app.audio

import app.runtime.AgentRuntime
import app.sync.StatusMergeCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch

internal class EventCollector(private val client: AgentRuntime, private val viewModel: AssistantSession) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        client.events()
            .catch(StatusMergeCoroutine(viewModel))
            .collect(OpenCodeEventHandler(viewModel))
}
