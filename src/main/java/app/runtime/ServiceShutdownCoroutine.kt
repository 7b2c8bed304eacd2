/*
 * Suspends until the given service's manager has shut down.
 */
package app.runtime

import com.dalvaro.andcode.runtime.local.LocalRuntimeService

suspend fun serviceShutdownCoroutine(service: LocalRuntimeService) {
    service.manager.shutdown()
}
