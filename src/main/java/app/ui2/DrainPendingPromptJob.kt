/*
 * Scrolls to the offset held in pendingQueue when the controller is ready and the draft is
 * non-empty. A zero or negative offset does nothing.
 */
package app.ui2

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun drainPendingPromptJob(
    it: ScrollState,
    controllerReady: State<Boolean>,
    draft: MutableState<String>,
    pendingQueue: IntState,
) {
    if (controllerReady.value && draft.value.length > 0) {
        if (pendingQueue.intValue > 0) {
            // Suspends until the scroll animation finishes or is cancelled.
            it.animateScrollTo(pendingQueue.intValue)
        }
    }
}
