/*
 * Passes each connection state of a provider to a ConnectionChangeHandler for the monitor.
 * collectLatest cancels work on an older state when a newer one arrives.
 */
package app.sync

import app.assistant.SessionMessageProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class ConnectionWatcher(
    private val provider: SessionMessageProvider,
    private val monitor: SessionMonitor,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        provider.connectionState.collectLatest(ConnectionChangeHandler(monitor))
    }
}
