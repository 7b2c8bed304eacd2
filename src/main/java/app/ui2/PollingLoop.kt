/*
 * Refreshes the event flow's refs from the pending items on a fixed 30 second cycle until the
 * coroutine is cancelled.
 */
package app.ui2

import app.chat.ChatSessionViewModel
import kotlinx.coroutines.delay

/**
 * Every 30 seconds hands the pending items to the view model's event flow, if it has one.
 */
class PollingLoop(
    private val viewModel: ChatSessionViewModel,
) {
    suspend fun run() {

        while (true) {
            // The first refresh comes 30 seconds after start, and cancellation during this delay
            // ends the loop.
            delay(30_000L)
            // A view model without an event flow skips the refresh but keeps looping.
            viewModel.eventFlow?.refreshRefs(viewModel.pendingItems.value)

        }
    }
}
