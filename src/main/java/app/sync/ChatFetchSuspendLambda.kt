/*
 * Starts three lookups for one assistant in parallel and bundles their outcomes into a single
 * companion object.
 */
package app.sync

import app.runtime.AgentRuntime
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Runs the three lookups concurrently and keeps each outcome as its own Result.
suspend fun fetchAll(chat: AgentRuntime): TelegramStartCompanion = coroutineScope {
    // All three start before any await, so the total wait is the slowest lookup, not the sum; if
    // one throws, coroutineScope cancels the others and rethrows.
    val registeredAsync = async { fetchRegistered(chat) }
    val suggestionsAsync = async { fetchSuggestions(chat) }
    val searchesAsync = async { fetchSearches(chat) }
    TelegramStartCompanion(
        recentIds = registeredAsync.await(),
        suggestionRows = suggestionsAsync.await(),
        searchResponses = searchesAsync.await(),
    )
}
