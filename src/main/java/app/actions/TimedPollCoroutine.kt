/*
 * Passes PollScheduler the poll source, the handler's interval in milliseconds, and a block that
 * processes the handler's pending requests.
 */
package app.actions

import app.bridge.AndroidBridgeHandler
import app.scheduling.PollScheduler
import app.sync.PollSource

class TimedPollCoroutine(private val poller: AndroidBridgeHandler, private val dispatcher: PollSource) {
    suspend operator fun invoke() {
        PollScheduler.schedule(dispatcher, poller.pollIntervalMs) {
            poller.processPendingRequests()
        }
    }
}
