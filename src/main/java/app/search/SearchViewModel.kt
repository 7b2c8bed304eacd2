/*
 * Message search: for a non-blank query it loads the sessions of every runtime (loader) and looks
 * for the text, case-insensitively, in each session's title and message texts (read through the
 * message cache CatalogRepository). Hits arrive while the search runs, ordered by bucketize; a
 * hit's snippet is the text around its first match. A new query or reload cancels the search that
 * runs; with autoRefresh on, the search runs again every AUTO_REFRESH_MILLIS (AutoRefreshTask).
 */
package app.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.runtime.AgentRuntime
import app.sync.CatalogRepository
import app.sync.MessageSearchHit
import app.sync.SessionItem
import app.sync.bucketize
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class SearchState(
    val query: String = "",
    val results: List<MessageSearchHit> = emptyList(),
    /** How many of results the screen lists (at most MAX_RENDERED). */
    val renderableCount: Int = 0,
    /** Matches in all results: matching titles and messages. */
    val totalResults: Int = 0,
    val isSearching: Boolean = false,
    val autoRefresh: Boolean = false,
    val searched: Int = 0,
    val total: Int = 0,
)

class SearchViewModel(
    private val repository: CatalogRepository,
    private val runtimes: () -> List<AgentRuntime>,
    private val loader: suspend () -> List<SessionItem>,
    query: String,
) : ViewModel() {
    val _stateFlow = MutableStateFlow(SearchState(query = query, isSearching = query.isNotBlank()))
    val state: StateFlow<SearchState> = _stateFlow.asStateFlow()
    var autoRefreshJob: Job? = null
    private var searchJob: Job? = null
    private var sessions: List<SessionItem>? = null

    init {
        if (query.isNotBlank()) reload(false)
    }

    /** Searches again for the current query; [force] reads the session list again too. */
    fun reload(force: Boolean) {
        searchJob?.cancel()
        val query = _stateFlow.value.query.trim()
        if (query.isBlank()) {
            _stateFlow.update { it.copy(results = emptyList(), renderableCount = 0, totalResults = 0, isSearching = false, searched = 0, total = 0) }
            return
        }
        searchJob = viewModelScope.launch {
            _stateFlow.update { it.copy(isSearching = true) }
            val all = sessions.takeUnless { force } ?: loader().also { sessions = it }
            val byId = runtimes().associateBy { it.id }
            val hits = ArrayList<MessageSearchHit>()
            all.forEachIndexed { index, item ->
                hit(item, query, repository.loadCachedMessages(item, byId[item.runtimeId]))?.let { hits.add(it) }
                val ordered = bucketize(hits, all)
                _stateFlow.update {
                    it.copy(results = ordered, renderableCount = minOf(ordered.size, MAX_RENDERED),
                        totalResults = ordered.sumOf { h -> h.messageMatches + if (h.titleMatch) 1 else 0 },
                        searched = index + 1, total = all.size)
                }
            }
            _stateFlow.update { it.copy(isSearching = false, total = all.size) }
        }
    }

    private fun hit(item: SessionItem, query: String, texts: List<String>): MessageSearchHit? {
        val titleMatch = item.session.title.contains(query, ignoreCase = true)
        val matching = texts.filter { it.contains(query, ignoreCase = true) }
        if (!titleMatch && matching.isEmpty()) return null
        val text = matching.firstOrNull() ?: return MessageSearchHit(item, true, 0, item.session.title, 0)
        val at = text.indexOf(query, ignoreCase = true)
        val from = maxOf(0, at - SNIPPET_CONTEXT)
        val snippet = text.substring(from, minOf(text.length, at + query.length + SNIPPET_CONTEXT)).replace('\n', ' ')
        return MessageSearchHit(item, titleMatch, matching.size, snippet, at - from)
    }

    companion object {
        const val MAX_RENDERED = 200
        const val AUTO_REFRESH_MILLIS = 30_000L
        private const val SNIPPET_CONTEXT = 40
    }
}
