/*
 * Waits for the source's connection, then forwards every event from the connected client's stream
 * into the collector.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun eventStreamCollector(source: EventSource2, current: FlowCollector<OpenCodeEvent>) {
    current.emitAll(source.awaitConnection().client.events())
}
