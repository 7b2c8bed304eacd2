/*
 * Starts four lookups for one assistant in parallel and bundles their outcomes into a single
 * companion object.
 */
package app.sync

import app.runtime.AgentRuntime
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.ProviderCatalog
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Runs the four lookups concurrently and keeps each outcome as its own Result.
suspend fun fetchAll(chat: AgentRuntime): RuntimeDetails = coroutineScope {
    // All four start before any await, so the total wait is the slowest lookup, not the sum; if
    // one throws, coroutineScope cancels the others and rethrows.
    val registeredAsync = async { fetchRegistered(chat) }
    val suggestionsAsync = async { fetchSuggestions(chat) }
    val searchesAsync = async { fetchSearches(chat) }
    val foldersAsync = async { fetchFolders(chat) }
    TelegramStartCompanion(
        recentIds = registeredAsync.await(),
        suggestionRows = suggestionsAsync.await(),
        searchResponses = searchesAsync.await(),
        folders = foldersAsync.await(),
    )
}

// The bundle is runConnect's RuntimeDetails, and the four lookups are its reads of agents,
// catalog, commands and workspaces.
private fun TelegramStartCompanion(
    recentIds: Result<List<OpenCodeAgent>>,
    suggestionRows: Result<ProviderCatalog>,
    searchResponses: Result<List<OpenCodeCommand>>,
    folders: Result<List<String>>,
) = RuntimeDetails(recentIds, suggestionRows, searchResponses, folders)

private suspend fun fetchRegistered(chat: AgentRuntime) = runCatching { chat.agents() }
private suspend fun fetchSuggestions(chat: AgentRuntime) = runCatching { chat.providers() }
private suspend fun fetchSearches(chat: AgentRuntime) = runCatching { chat.commands() }
private suspend fun fetchFolders(chat: AgentRuntime) = runCatching { chat.workspaces() }
