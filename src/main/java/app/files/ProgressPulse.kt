/*
 * Passes pending.h() to progress.i when it is nonzero, waits delayMillis, then passes zero to
 * progress.i.
 */
package app.files

import S.d0_2
import kotlinx.coroutines.delay

/**
 * Copies the pending value into the progress cell for the given time,
 * then clears it.
 */
class ProgressPulse(
    private val delayMillis: Long,
    private val pending: d0_2,
    private val progress: d0_2,
) {
    suspend fun run() {
        // A zero value returns at once, so progress is not touched.
        if (pending.h() == 0) return
        progress.i(pending.h())
        delay(delayMillis)
        progress.i(0)
    }
}
