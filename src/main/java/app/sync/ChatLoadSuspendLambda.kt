/*
 * Fetches an assistant's chats (its sessions), pairing the assistant with an empty list when fetching
 * throws anything other than a cancellation.
 */
package app.sync

import app.runtime.AgentRuntime
import kotlin.coroutines.cancellation.CancellationException

suspend fun loadChat(r: AgentRuntime) =
    Pair(r, runCatching { r.sessions(null) }.getOrElse {
        if (it is CancellationException) throw it
        emptyList()
    })
