/*
 * Immutable snapshot of one runtime's catalog: health, sessions, providers, agents and workspaces,
 * plus refresh and agent-loading flags and error texts. Every field but the nullable runtime has a
 * default, so a state can be built from the runtime alone.
 */
package app.sync

import app.runtime.Assistant
import com.dalvaro.andcode.core.api.OpenCodeHealth
import com.dalvaro.andcode.core.api.ProviderCatalog

data class CatalogState(
    val runtime: Assistant?,
    val health: OpenCodeHealth? = null,
    val sessions: List<SessionItem> = emptyList(),
    val providers: ProviderCatalog = ProviderCatalog(),
    val agents: List<Assistant> = emptyList(),
    val workspaces: List<String> = emptyList(),
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val agentsError: String? = null,
    val agentsLoading: Boolean = false,
    // Whether the first agent-catalog read is still pending.
    val agentsInitialReadPending: Boolean = false,
) {
    /**
     * Overrides the data-class default so the text is labelled RuntimeCatalogState, not
     * CatalogState, while still listing every field.
     */
    override fun toString(): String =
        "RuntimeCatalogState(runtime=$runtime, health=$health, sessions=$sessions, providers=$providers, " +
            "agents=$agents, workspaces=$workspaces, isRefreshing=$isRefreshing, error=$error, " +
            "agentsError=$agentsError, agentsLoading=$agentsLoading, " +
            "agentsInitialReadPending=$agentsInitialReadPending)"
}
