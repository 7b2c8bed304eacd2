/*
 * The MCP servers page's actions on one runtime, over that runtime's MCP view model, whose state
 * is the page's: the add/edit form; adding or saving a server (a remote one reached at a URL with
 * "Name: value" header lines, else a local one running a command); removing one (turned off in the
 * runtime's configuration); connect, enable and disconnect; OAuth sign-in (the runtime's sign-in
 * page opens in the browser, then the code is entered); the error shown.
 */
package app.settings2

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.McpClient
import app.runtime.RemoteOpenCodeRuntime
import app.ui.RuntimeProfile
import com.dalvaro.andcode.core.api.McpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The MCP page's view model under the name SetServerEnabledContinuation gives it. */
internal typealias SettingsViewModel = McpSettingsViewModel

internal class McpSettingsViewModel(private val runtimeViewModel: RuntimeViewModel, val profile: RuntimeProfile, context: Context) : ViewModel() {
    val state: MutableStateFlow<McpSettingsState> = runtimeViewModel.uiState

    private fun update(change: (McpSettingsState) -> McpSettingsState) = runtimeViewModel.uiState.update(change)

    /** Runs [action] on the runtime, then reloads the servers; a failure becomes the page's error. */
    private fun onRuntime(action: suspend (app.runtime.AgentRuntime) -> Unit) {
        val runtime = runtimeViewModel.runtime() ?: return
        viewModelScope.launch {
            runCatching { action(runtime) }
                .onSuccess { runtimeViewModel.loadProvider() }
                .onFailure { e -> update { it.copy(error = e.message ?: e.toString()) } }
        }
    }

    fun refresh() = runtimeViewModel.loadProvider()

    fun refreshMcpServers() = refresh()

    fun showAddDialog() = update { it.copy(showAddDialog = true, editingServerName = null, addName = "", addCommand = "", addUrl = "", addHeaders = "") }

    fun editServer(server: McpServer) = update {
        it.copy(showAddDialog = true, editingServerName = server.name, addName = server.name, addCommand = server.command.orEmpty(), addUrl = server.url.orEmpty(), addHeaders = "")
    }

    fun updateAddName(value: String) = update { it.copy(addName = value) }
    fun updateAddCommand(value: String) = update { it.copy(addCommand = value) }
    fun updateAddUrl(value: String) = update { it.copy(addUrl = value) }
    fun updateAddHeaders(value: String) = update { it.copy(addHeaders = value) }

    fun dismissAddDialog() = update { it.copy(showAddDialog = false, editingServerName = null) }

    fun addServer() {
        val form = state.value
        dismissAddDialog()
        onRuntime { runtime ->
            runtime.addMcpServer(buildJsonObject {
                put("name", form.addName.trim())
                put("config", buildJsonObject {
                    if (form.addUrl.isNotBlank()) {
                        put("type", "remote")
                        put("url", form.addUrl.trim())
                        put("headers", JsonObject(form.addHeaders.lines().filter { ':' in it }.associate {
                            it.substringBefore(':').trim() to JsonPrimitive(it.substringAfter(':').trim())
                        }))
                    } else {
                        put("type", "local")
                        put("command", JsonArray(form.addCommand.trim().split(Regex("\\s+")).map(::JsonPrimitive)))
                    }
                    put("enabled", true)
                })
            })
        }
    }

    /**
     * Turns the server off in the runtime's configuration (disconnecting it first): OpenCode merges
     * a config PATCH into its file, so an entry can be changed but not dropped.
     */
    fun removeServer(name: String) = onRuntime { runtime ->
        runCatching { runtime.disconnectMcpServer(name) }
        runtime.updateConfig(buildJsonObject { putJsonObject("mcp") { putJsonObject(name) { put("enabled", false) } } })
    }

    fun connect(name: String) = onRuntime { it.connectMcpServer(name) }

    /** Enables a disabled server (by connecting it), disconnects an enabled one. */
    fun toggle(name: String) {
        val runtime = runtimeViewModel.runtime() ?: return
        viewModelScope.launch {
            if (name in state.value.enabledServers) DisconnectServerJob(runtime, name, runtimeViewModel).run(this)
            else SetServerEnabledContinuation(McpClient(runtime), name, this@McpSettingsViewModel)(this)
        }
    }

    fun toggleExpanded(name: String) = update { it.copy(expandedServers = it.expandedServers + (name to !(it.expandedServers[name] ?: false))) }

    fun authenticate(name: String, openBrowser: (String) -> Unit) {
        val client = (runtimeViewModel.runtime() as? RemoteOpenCodeRuntime)?.client ?: return
        update { it.copy(authPendingServers = it.authPendingServers + name) }
        viewModelScope.launch {
            runCatching { client.mcpAuth(name) }
                .onSuccess { start ->
                    update { it.copy(authServerName = name, authCode = "") }
                    openBrowser(start.authorizationUrl)
                }
                .onFailure { e -> update { it.copy(error = e.message ?: e.toString(), authPendingServers = it.authPendingServers - name) } }
        }
    }

    fun updateOAuthCode(code: String) = update { it.copy(authCode = code) }

    fun completeAuth() {
        val name = state.value.authServerName ?: return
        val client = (runtimeViewModel.runtime() as? RemoteOpenCodeRuntime)?.client ?: return
        update { it.copy(isCompletingAuth = true) }
        viewModelScope.launch {
            runCatching { client.mcpAuthCallback(name, state.value.authCode.trim()) }
                .onSuccess { status ->
                    if (status.error != null) return@onSuccess update { it.copy(isCompletingAuth = false, error = status.error) }
                    update { it.copy(authServerName = null, authCode = "", isCompletingAuth = false, authPendingServers = it.authPendingServers - name) }
                    runtimeViewModel.loadProvider()
                }
                .onFailure { e -> update { it.copy(isCompletingAuth = false, error = e.message ?: e.toString()) } }
        }
    }

    fun dismissAuth() = update { it.copy(authServerName = null, authCode = "", authPendingServers = it.authPendingServers - (it.authServerName ?: "")) }

    fun clearError() = runtimeViewModel.resetState()
}
