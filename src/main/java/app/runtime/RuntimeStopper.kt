/*
 * Stops the local runtime by delegating to the service's manager.
 */
package app.runtime

internal class RuntimeStopper(private val service: LocalRuntimeService) {
    suspend fun stop() {
        service.manager.stop()
    }
}
