/*
 * Small rules the sync controller applies to its CatalogState: which providers and catalog belong
 * to a runtime, when a loaded catalog replaces the one shown, and how a failure is described.
 */
package app.state

import app.runtime.AgentRuntime
import app.sync.CatalogState
import com.dalvaro.andcode.core.api.ProviderCatalog

fun hasItems(list: List<*>?): Boolean = !list.isNullOrEmpty()

/** The state's providers when the state is about [runtime], else none. */
fun providersFor(state: CatalogState, runtime: AgentRuntime): List<Any?> =
    if (state.runtime?.id == runtime.id) state.providers else emptyList()

/** The state's catalog when the state is about [runtime], else an empty one. */
fun catalogFor(state: CatalogState, runtime: AgentRuntime): ProviderCatalog =
    if (state.runtime?.id == runtime.id) state.catalog else ProviderCatalog()

/** A cached catalog is shown only when it lists providers. */
fun resolveCatalog(cached: ProviderCatalog, runtime: AgentRuntime): ProviderCatalog? =
    cached.takeIf { it.all.isNotEmpty() }

/** A loaded catalog replaces the shown one unless it is empty while the shown one is not. */
fun shouldReplace(current: ProviderCatalog, loaded: ProviderCatalog): Boolean =
    loaded.all.isNotEmpty() || current.all.isEmpty()

fun withProviders(state: CatalogState, providers: List<*>): CatalogState =
    state.copy(providers = providers, isLoadingProviders = false, providersError = null)

/** The failure's message, else its class name. */
fun describeError(error: Throwable?, language: String): String =
    error?.message?.takeIf { it.isNotBlank() } ?: error?.javaClass?.simpleName ?: ""
