/*
 * The dispatcher a poll runs on (TimedPollCoroutine, PollScheduler).
 */
package app.sync

import kotlinx.coroutines.CoroutineDispatcher

typealias PollSource = CoroutineDispatcher
