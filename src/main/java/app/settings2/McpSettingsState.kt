/*
 * What a runtime's MCP settings show: its servers and which of them are enabled, loading and
 * error, the add/edit form, the server being signed in to with its code, and what the runtime
 * allows (toggling, OAuth, editing). The first eighteen fields are positional in RuntimeViewModel.
 */
package app.settings2

import com.dalvaro.andcode.core.api.McpServer

data class McpSettingsState(
    val servers: List<McpServer> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val showAddDialog: Boolean = false,
    val addName: String = "",
    val addCommand: String = "",
    val addUrl: String = "",
    val addHeaders: String = "",
    val editingServerName: String? = null,
    /** Server name to whether its card is expanded. */
    val expandedServers: Map<String, Boolean> = emptyMap(),
    val busy: Boolean = false,
    val canToggleServers: Boolean = false,
    val enabledServers: Set<String> = emptySet(),
    val supportsOAuth: Boolean = false,
    val authServerName: String? = null,
    val authCode: String = "",
    val isCompletingAuth: Boolean = false,
    val canEditServers: Boolean = true,
    val refreshing: Boolean = false,
    val testing: Boolean = false,
    val authPendingServers: Set<String> = emptySet(),
)
