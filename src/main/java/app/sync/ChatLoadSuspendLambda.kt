/*
 * Fetches an assistant's chats (its sessions), pairing the assistant with an empty list when fetching
 * throws anything other than a cancellation.
 */
package app.sync

import app.chat.runCatchingCancellable
import app.runtime.AgentRuntime

suspend fun loadChat(r: AgentRuntime) =
    Pair(r, runCatchingCancellable { r.sessions(null) }.getOrElse {
        emptyList()
    })
