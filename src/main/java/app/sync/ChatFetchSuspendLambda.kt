/*
 * Starts three lookups for one assistant in parallel and bundles their outcomes into a single
 * companion object.
 */
package app.sync

import app.runtime.AgentRuntime
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.ProviderCatalog
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Runs the three lookups concurrently and keeps each outcome as its own Result.
suspend fun fetchAll(chat: AgentRuntime): RuntimeDetails = coroutineScope {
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

// The bundle is runConnect's RuntimeDetails, and the three lookups are its reads of agents,
// catalog and commands.
private fun TelegramStartCompanion(
    recentIds: Result<List<OpenCodeAgent>>,
    suggestionRows: Result<ProviderCatalog>,
    searchResponses: Result<List<OpenCodeCommand>>,
) = RuntimeDetails(recentIds, suggestionRows, searchResponses)

private suspend fun fetchRegistered(chat: AgentRuntime) = runCatching { chat.agents() }
private suspend fun fetchSuggestions(chat: AgentRuntime) = runCatching { chat.providers() }
private suspend fun fetchSearches(chat: AgentRuntime) = runCatching { chat.commands() }
