/*
 * Copies pending's value into progress when it is nonzero, waits delayMillis, then sets progress
 * to zero.
 */
package app.files

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/**
 * Copies the pending value into the progress cell for the given time,
 * then clears it.
 */
class ProgressPulse(
    private val delayMillis: Long,
    private val pending: MutableIntState,
    private val progress: MutableIntState,
) {
    suspend fun run() {
        // A zero value returns at once, so progress is not touched.
        if (pending.intValue == 0) return
        progress.intValue = pending.intValue
        delay(delayMillis)
        progress.intValue = 0
    }
}
