/*
 * Suspends until the given service's manager has finished initializing.
 */
package app.runtime

import com.dalvaro.andcode.runtime.local.LocalRuntimeService

suspend fun serviceInitCoroutine(service: LocalRuntimeService) {
    service.manager.initialize()
}
