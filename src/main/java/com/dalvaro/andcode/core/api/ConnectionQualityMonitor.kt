/*
 * Checks a chat's server connection at intervals while the app is in the foreground. The handler
 * does the check (and any recovery); metered networks are checked less often.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConnectionQualityMonitor(
    private val scope: CoroutineScope,
    private val awaitForeground: suspend () -> Unit,
    private val isMeteredNetwork: () -> Boolean,
    private val intervalMillis: Long = 30_000L,
    private val meteredIntervalMillis: Long = 120_000L,
) {
    private var job: Job? = null

    /** Starts checking (again); a running check loop is replaced. */
    fun startMonitoring(check: suspend () -> Unit) {
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                awaitForeground()
                runCatching { check() }
                delay(if (isMeteredNetwork()) meteredIntervalMillis else intervalMillis)
            }
        }
    }

    fun stopMonitoring() {
        job?.cancel()
        job = null
    }
}
