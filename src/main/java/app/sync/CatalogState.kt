/*
 * Immutable snapshot of one runtime's catalog: health, sessions, providers, agents and workspaces,
 * plus refresh and agent-loading flags and error texts. Every field but the nullable runtime has a
 * default, so a state can be built from the runtime alone.
 */
package app.sync

import app.runtime.AgentRuntime
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.ProviderCatalog

data class CatalogState(
    val runtime: AgentRuntime?,
    val health: OpenCodeHealth? = null,
    val sessions: List<SessionItem> = emptyList(),
    // The configured providers (configProviders) and the provider catalog are separate reads.
    val providers: List<Any?> = emptyList(),
    val catalog: ProviderCatalog = ProviderCatalog(),
    val agents: List<OpenCodeAgent> = emptyList(),
    val commands: List<OpenCodeCommand> = emptyList(),
    val workspaces: List<String> = emptyList(),
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val agentsError: String? = null,
    val agentsLoading: Boolean = false,
    // Whether the first agent-catalog read is still pending.
    val agentsInitialReadPending: Boolean = false,
    val providersError: String? = null,
    val isLoadingProviders: Boolean = false,
    val providersPending: Boolean = false,
) {
    /**
     * Overrides the data-class default so the text is labelled RuntimeCatalogState, not
     * CatalogState, while still listing every field.
     */
    override fun toString(): String =
        "RuntimeCatalogState(runtime=$runtime, health=$health, sessions=$sessions, providers=$providers, " +
            "catalog=$catalog, agents=$agents, commands=$commands, workspaces=$workspaces, " +
            "isRefreshing=$isRefreshing, error=$error, agentsError=$agentsError, agentsLoading=$agentsLoading, " +
            "agentsInitialReadPending=$agentsInitialReadPending, providersError=$providersError, " +
            "isLoadingProviders=$isLoadingProviders, providersPending=$providersPending)"
}
