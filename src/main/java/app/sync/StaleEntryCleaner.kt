/*
 * Forwards every event of one assistant to the given flow collector, and ends when that event flow
 * ends.
 */
package app.sync

import app.runtime.AgentRuntime
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class EventsCollector(
    private val assistant: AgentRuntime,
) : suspend (FlowCollector<Any?>) -> Unit {

    override suspend operator fun invoke(collector: FlowCollector<Any?>) {
        collector.emitAll(assistant.events())
    }
}
