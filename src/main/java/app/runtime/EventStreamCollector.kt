/*
 * Waits for the source's connection, then forwards every event from the connected client's stream
 * into the collector. A restart of the server (on a new port with a new password) replaces the
 * stream with the new client's.
 */
package app.runtime

import app.runtime.model.RuntimeRunning
import com.dalvaro.andcode.core.api.OpenCodeEvent
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(ExperimentalCoroutinesApi::class)
suspend fun eventStreamCollector(source: EventSource2, current: FlowCollector<OpenCodeEvent>) {
    source.awaitConnection()
    current.emitAll(source.manager.state.filter { it.status is RuntimeRunning }
        .flatMapLatest { source.awaitConnection().client.events() })
}
