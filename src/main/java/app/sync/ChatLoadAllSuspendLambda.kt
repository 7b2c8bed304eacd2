/*
 * Loads every assistant's chat concurrently and returns the pairs in the input list's order.
 */
package app.sync

import app.runtime.AgentRuntime
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun loadAll(
    list: List<AgentRuntime>,
) = coroutineScope {
    list.map { r -> async { loadChat(r) } }.map { it.await() }
}
