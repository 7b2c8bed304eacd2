/*
 * Backs a runtime's MCP settings screen with one state flow. It resolves the runtime for the agent
 * through the registry and starts loading as soon as it is created. It also asks an OpenCode
 * runtime which named servers report a status. Callers read stateFlow and clear errors with
 * resetState.
 */
package app.settings2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.agent.AgentController
import app.opencode.McpServerFilter
import app.runtime.AgentRuntime
import app.runtime.ProviderKind
import app.runtime.RemoteOpenCodeRuntime
import com.dalvaro.andcode.core.api.McpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class RuntimeViewModel(
    runtimeRegistry: AgentController,
    internal val agent: ProviderKind,
    val displayName: String,
    val workspacePath: String,
    val configPath: String,
) : ViewModel() {
    /**
     * Kept as a function reference, so each load looks up the current target for the agent instead
     * of holding one fixed runtime.
     */
    private val targetProvider = runtimeRegistry::find
    /**
     * Arguments are positional. The two OPEN_CODE checks are true only for that agent, and the
     * last flag is false only for the three listed agents.
     */
    internal val uiState = MutableStateFlow(
        McpSettingsState(
            emptyList(), false, null, false, "", "", "", "", null, emptyMap(), false,
            agent == ProviderKind.OPEN_CODE, emptySet(), agent == ProviderKind.OPEN_CODE, null, "", false,
            !setOf(ProviderKind.CLAUDE_CODE, ProviderKind.ANTIGRAVITY, ProviderKind.CODEX).contains(agent),
        )
    )
    val stateFlow: StateFlow<McpSettingsState> = uiState.asStateFlow()

    init {
        // Loading starts at construction, so the first state collected may still be the initial
        // one.
        loadProvider()
    }

    /** The runtime of this agent kind, looked up now. */
    fun runtime(): AgentRuntime? = targetProvider(agent)

    fun loadProvider() {
        // With no target for this agent, nothing launches and the state keeps its initial values.
        val runtime = targetProvider(agent) ?: return
        viewModelScope.launch {
            LoadMcpServersContinuation(this@RuntimeViewModel, runtime)(this)
        }
    }

    // Names of the given servers (minus the excluded ones) whose status the OpenCode runtime can report.
    suspend fun connectedServerNames(target: AgentRuntime, servers: List<McpServer>): Set<String> {
        val runtime = target.openCodeRuntime ?: return emptySet()
        // Excluded names are dropped before any status call is made.
        val names = servers.map { it.name }.filter { !McpServerFilter.excludedNames.contains(it) }
        // Keeps the order of the input list. For example, servers [a, b, c] with b excluded and c
        // failing give {a}.
        val connected = LinkedHashSet<String>()
        for (name in names) {
            // A thrown error or a null status both mean the server is left out, so one failing
            // server never aborts the loop.
            if (runCatching { runtime.mcpStatus(name) }.getOrNull() != null) connected.add(name)
        }
        return connected
    }

    // Reaches the direct opencode runtime only when the settings controller targets opencode itself
    // and that runtime has a client.
    private val AgentRuntime.openCodeRuntime: RemoteOpenCodeRuntime?
        get() = if (agent == ProviderKind.OPEN_CODE) (this as? RemoteOpenCodeRuntime)?.takeIf { it.client != null } else null

    /**
     * Clears only error and leaves every other field unchanged.
     */
    fun resetState() { uiState.update { it.copy(error = null) } }

}
