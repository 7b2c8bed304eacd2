/*
 * Stops the local runtime by delegating to the service's manager.
 */
package app.runtime

import com.dalvaro.andcode.runtime.local.LocalRuntimeService

internal class RuntimeStopper(private val service: LocalRuntimeService) {
    suspend fun stop() {
        service.manager.stop()
    }
}
