/*
 * Keeps one observable session state for whichever runtime is currently selected: it connects to
 * that runtime, checks its health and loads its agents, catalog, commands, workspaces and providers. When a
 * non-null runtime is selected, connect launches runConnect under a mutex. runConnect seeds the
 * state from both caches, retries the health check, then calls updateCurrent, which runs
 * refreshProviders in its own job. Almost every step re-checks that the runtime is still the
 * active one and only writes state whose runtime id matches, so late results from an earlier
 * selection are dropped. connectJob and refreshJob each keep at most one live job, tagged with the
 * runtime id and guarded by its own lock.
 */
package app.sync

import com.dalvaro.andcode.R
import app.agent.AgentController
import app.runtime.AgentRuntime
import app.state.catalogFor
import app.state.describeError
import app.state.hasItems
import app.state.providersFor
import app.state.resolveCatalog
import app.state.shouldReplace
import app.state.withProviders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogViewModel(
    internal val runtimeSource: AgentController,
    private val scope: CoroutineScope,
    internal val cache: ProviderCache?,
    internal val listCache: ProviderCache?,
    private val hostContext: StatusStrings
) {
    /**
     * Starts with whatever runtime is active at construction, which may be null, and all other
     * fields at their defaults.
     */
    internal val sessionFlow: MutableStateFlow<CatalogState> = MutableStateFlow(
        CatalogState(runtime = runtimeSource.activeRuntime.value)
    )
    val sessionState: StateFlow<CatalogState> = sessionFlow.asStateFlow()
    private val mutex = Mutex()
    /**
     * Holds the runtime id and the job started for it. A request for the same id while that job is
     * active is ignored, and a different id cancels it.
     */
    private var refreshJob: Pair<String, Job>? = null
    private var connectJob: Pair<String, Job>? = null
    private val refreshLock = Any()
    private val connectLock = Any()
    private val providersFlow = MutableStateFlow<List<Any?>>(emptyList())
    val providers: StateFlow<List<Any?>> = providersFlow.asStateFlow()

    init {
        scope.launch {
            // Every non-null emission calls connect, including the value already present when
            // collection starts.
            runtimeSource.activeRuntime.collect { runtime ->
                if (runtime != null) connect()
            }
        }
        scope.launch {
            // Mirrors the providers of each session state into providers, turning null into an
            // empty list.
            sessionFlow.collect { state ->
                providersFlow.value = state.providers.orEmpty()
            }
        }
    }

    suspend fun runConnect(runtime: AgentRuntime) {
        // The mutex makes connect and reconnect runs execute one at a time, so their state writes
        // never interleave.
        mutex.withLock {
            if (runtimeSource.activeRuntime.value?.id != runtime.id) return
            sessionFlow.update {
                // A different runtime gets a fresh state that drops everything from the previous
                // one. The same runtime keeps its data, clears its errors, and shows providers as
                // loading only when it has none yet.
                if (it.runtime?.id != runtime.id) {
                    CatalogState(
                        runtime = runtime,
                        isRefreshing = true,
                        isLoadingProviders = true,
                        providersPending = true
                    )
                } else {
                    it.copy(
                        runtime = runtime,
                        isRefreshing = true,
                        error = null,
                        providersError = null,
                        isLoadingProviders = !hasItems(it.providers),
                        providersPending = true
                    )
                }
            }
            // A cached catalog that resolves for this runtime is shown before any network call
            // completes.
            cache?.let { loadCache ->
                val cached = loadCache[runtime.id]?.catalog
                if (cached != null) {
                    resolveCatalog(cached, runtime)?.let { catalog ->
                        sessionFlow.update { it.copy(runtime = runtime, catalog = catalog) }
                    }
                }
            }
            listCache?.let { load ->
                val cachedList = load.list(runtime.id)
                if (cachedList != null) {
                    sessionFlow.update {
                        // The cached provider list only fills an empty list and never overwrites
                        // providers that are already loaded.
                        if (it.runtime?.id == runtime.id && !hasItems(it.providers)) {
                            it.copy(providers = cachedList, isLoadingProviders = false)
                        } else it
                    }
                }
            }
            // The runtime may still be starting, so the health check is retried while it stays selected.
            var health = runtime.checkHealth()
            // This gives at most seven checks about 2.5 seconds apart, roughly 15 seconds in
            // total. Iterations after a success or a deselection do nothing.
            repeat(6) {
                if (health.isFailure && runtimeSource.activeRuntime.value?.id == runtime.id) {
                    delay(2500L)
                    health = runtime.checkHealth()
                }
            }
            if (health.isFailure) {
                sessionFlow.update {
                    // Failure replaces the whole state and keeps only the providers. Because
                    // health stays null, a later connect for this runtime takes the startRefresh
                    // path instead of launching runConnect.
                    CatalogState(
                        runtime = runtime,
                        providers = providersFor(it, runtime),
                        isRefreshing = false,
                        error = describeError(health.exceptionOrNull(), hostContext.language()),
                        isLoadingProviders = false
                    )
                }
                return
            }
            sessionFlow.update {
                if (it.runtime?.id == runtime.id) it.copy(health = health.getOrNull()) else it
            }
            // Starts the provider refresh in its own job, so it runs alongside the detail loading
            // below.
            updateCurrent(runtime)
            // coroutineScope waits until all four concurrent loads have finished before building
            // the details.
            val details = fetchAll(runtime)
            // Results that arrive after the user switched runtimes are discarded.
            if (runtimeSource.activeRuntime.value?.id != runtime.id) return
            var catalog = catalogFor(sessionFlow.value, runtime)
            val loadedCatalog = details.catalog.getOrNull()
            // shouldReplace decides whether the freshly loaded catalog supersedes the one from the
            // state or cache.
            if (loadedCatalog != null && shouldReplace(catalog, loadedCatalog)) {
                catalog = loadedCatalog
            }
            if (loadedCatalog != null && loadedCatalog.connected.isNotEmpty()) {
                val version = health.getOrNull()?.version
                // The catalog is stored only when it has connected entries and the health result
                // carries a version. A null cache makes the comparison true, but the store call
                // then does nothing.
                if (version != null && cache?.shouldStore(runtime.id, version, loadedCatalog) != false) {
                    cache?.store(runtime.id, version, loadedCatalog)
                }
            }
            sessionFlow.update {
                if (it.runtime?.id == runtime.id) {
                    // An earlier providers error is dropped once providers exist.
                    val providersError = if (hasItems(providersFor(it, runtime))) null else it.providersError
                    // Duplicate messages are removed, and the rest are joined with newlines. An
                    // empty list yields a null error.
                    val errors = (details.errorMessages(hostContext) + listOfNotNull(providersError)).distinct()
                    it.copy(
                        runtime = runtime,
                        health = health.getOrNull(),
                        agents = details.agents.getOrDefault(emptyList()),
                        catalog = catalog,
                        commands = details.commands.getOrDefault(emptyList()),
                        workspaces = details.workspaces.getOrDefault(emptyList()),
                        isRefreshing = false,
                        error = errors.ifEmpty { null }?.joinToString("\n")
                    )
                } else it
            }
        }
    }

    /**
     * Makes up to five fetches three seconds apart. It returns early on a non-empty list or when
     * the runtime is deselected, and the last result may still be a failure.
     */
    suspend fun loadDetails(runtime: AgentRuntime): Result<List<*>> {
        val maxRetries = 4
        val retryDelay = 3000L
        var result = runCatching { runtime.configProviders() }
        // An empty list right after connecting is retried while the runtime stays selected.
        repeat(maxRetries) {
            if (hasItems(result.getOrNull())) return result
            if (runtimeSource.activeRuntime.value?.id != runtime.id) return result
            delay(retryDelay)
            result = runCatching { runtime.configProviders() }
        }
        return result
    }

    suspend fun refreshProviders(runtime: AgentRuntime) {
        if (runtimeSource.activeRuntime.value?.id != runtime.id) return
        // A single fetch with no retries. Only a non-empty list is written to the list cache.
        val result = runCatching { runtime.configProviders() }
        val loaded = result.getOrNull()
        if (hasItems(loaded)) {
            listCache?.saveList(runtime.id, loaded.orEmpty())
        }
        if (runtimeSource.activeRuntime.value?.id == runtime.id) {
            val failure = result.exceptionOrNull()
            val message = if (failure != null) {
                // Collapses each line break and its surrounding whitespace into one space, so the
                // detail fits into the formatted one-line message.
                val detail = describeError(failure, hostContext.language()).replace(Regex("\\s*\\n\\s*"), " ")
                hostContext.context.getString(R.string.sync_providers_error, detail)
            } else null
            sessionFlow.update {
                if (it.runtime?.id == runtime.id) {
                    val settled = it.copy(providersPending = false)
                    // A non-empty result replaces the providers. Existing providers are kept if
                    // the fetch came back empty. With neither, the message is appended to any
                    // non-blank error and providers stay in loading.
                    if (hasItems(loaded)) {
                        withProviders(settled, loaded.orEmpty())
                    } else if (hasItems(it.providers)) {
                        settled
                    } else {
                        val previous = settled.error?.takeIf { text -> !text.isBlank() }
                        val errors = listOfNotNull(previous, message?.takeIf { text -> !text.isBlank() })
                        settled.copy(
                            error = errors.ifEmpty { null }?.joinToString("\n"),
                            providersError = message,
                            isLoadingProviders = true
                        )
                    }
                } else it
            }
            // Still having no providers calls connect. That either restarts startRefresh for a
            // runtime without health or launches runConnect unless a connect job is already active
            // for it.
            if (!hasItems(providersFor(sessionFlow.value, runtime))) {
                connect()
            }
        }
    }

    /**
     * Retries the provider load through loadDetails and applies only a non-empty list, then starts
     * a health check in parallel. applyRepository also caches that list, and ends the loading when
     * none came.
     */
    fun startRefresh() {
        val value: AgentRuntime = runtimeSource.activeRuntime.value ?: return
        scope.launch {
            applyRepository(value)
        }
        startPolling()
    }

    fun connect() {
        val runtime: AgentRuntime = runtimeSource.activeRuntime.value ?: return
        val current = sessionFlow.value
        // The runtime is already in the state but has no health yet. While runConnect is still
        // refreshing nothing is done; after a failed health check only the providers are retried.
        // The state the controller starts with (no run yet, no error) goes on to runConnect.
        if (current.runtime?.id == runtime.id && current.health == null && (current.isRefreshing || current.error != null)) {
            if (!current.isRefreshing) {
                sessionFlow.update {
                    if (it.runtime?.id == runtime.id) it.copy(isLoadingProviders = true) else it
                }
                startRefresh()
            }
            return
        }
        // The lock keeps the check and replacement of connectJob atomic when connect is called
        // from several threads.
        synchronized(connectLock) {
            val activeJob = connectJob
            if (activeJob != null && activeJob.second.isActive) {
                if (activeJob.first == runtime.id) return
                activeJob.second.cancel()
            }
            sessionFlow.update {
                if (it.runtime?.id == runtime.id && !hasItems(it.providers)) {
                    it.copy(isLoadingProviders = true)
                } else it
            }
            connectJob = runtime.id to scope.launch {
                runConnect(runtime)
            }
        }
    }

    /**
     * Performs one health check. A failure stores null health, which makes the next connect for
     * this runtime take the retry path.
     */
    fun startPolling() {
        scope.launch {
            val runtime: AgentRuntime = runtimeSource.activeRuntime.value ?: return@launch
            val health = runtime.checkHealth().getOrNull()
            sessionFlow.update {
                if (it.runtime?.id == runtime.id) it.copy(health = health) else it
            }
        }
    }

    /**
     * Refreshes providers for the active runtime without going through refreshJob, so it can run
     * alongside an updateCurrent job.
     */
    fun reload() {
        val value: AgentRuntime = runtimeSource.activeRuntime.value ?: return
        scope.launch {
            refreshProviders(value)
        }
    }

    /**
     * Bypasses the connectJob deduplication. The mutex in runConnect still serializes it with any
     * running connect.
     */
    fun reconnect() {
        val value: AgentRuntime = runtimeSource.activeRuntime.value ?: return
        scope.launch {
            runConnect(value)
        }
        startPolling()
    }

    fun updateCurrent(assistant: AgentRuntime) {
        // Same single-job rule as connect, applied to provider refreshes. A second call for the
        // same runtime while its refresh runs is a no-op.
        synchronized(refreshLock) {
            val activeJob = refreshJob
            if (activeJob != null && activeJob.second.isActive) {
                if (activeJob.first == assistant.id) return
                activeJob.second.cancel()
            }
            refreshJob = assistant.id to scope.launch {
                refreshProviders(assistant)
            }
        }
    }

}
