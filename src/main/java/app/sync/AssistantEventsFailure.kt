/*
 * What the voice assistant does when its runtime's event stream fails (EventCollector's catch):
 * the session shows the failure.
 */
package app.sync

import app.audio.AssistantSession
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.OpenCodeEvent
import kotlinx.coroutines.flow.FlowCollector

internal class StatusMergeCoroutine(private val session: AssistantSession) :
    suspend (FlowCollector<OpenCodeEvent>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<OpenCodeEvent>, cause: Throwable) {
        session.showError(cause.message ?: session.context.getString(R.string.assistant_generic_error))
    }
}
