/*
 * Fetches an assistant's messages, pairing the assistant with an empty list when fetching throws.
 */
package app.sync

import app.context.Assistant

suspend fun loadChat(r: Assistant) =
    Pair(r, runCatching { r.fetchMessages(null) }.getOrElse {
        emptyList()
    })
