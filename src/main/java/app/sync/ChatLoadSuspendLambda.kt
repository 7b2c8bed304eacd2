/*
 * Fetches an assistant's chats (its sessions), pairing the assistant with an empty list when fetching
 * throws.
 */
package app.sync

import app.runtime.AgentRuntime

suspend fun loadChat(r: AgentRuntime) =
    Pair(r, runCatching { r.sessions(null) }.getOrElse {
        emptyList()
    })
