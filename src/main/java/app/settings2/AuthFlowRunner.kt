/*
 * Collects a state flow into a collector forever, ending only by cancellation.
 */
package app.settings2

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

internal class AuthFlowRunner<T>(
    private val flow: StateFlow<T>,
    private val action: FlowCollector<T>,
) {
    suspend fun run(): Nothing { flow.collect(action) }
}
