/*
 * Refreshes the pull request status cache's refs from the chat's pull requests on a fixed 30 second
 * cycle until the coroutine is cancelled.
 */
package app.ui2

import app.chat.ChatSessionViewModel
import kotlinx.coroutines.delay

/**
 * Every 30 seconds hands the chat's pull requests to the view model's status cache, if it has one.
 */
class PollingLoop(
    private val viewModel: ChatSessionViewModel,
) {
    suspend fun run() {

        while (true) {
            // The first refresh comes 30 seconds after start, and cancellation during this delay
            // ends the loop.
            delay(30_000L)
            // A view model without a status cache skips the refresh but keeps looping.
            viewModel.pullRequestStatusCache?.refreshRefs(viewModel.pullRequests.value)

        }
    }
}
