/*
 * The connections screen's state (McpScreens.ConnectionsScreen): the runtimes, the saved server
 * connections, the on-device workspace folders and the folder picker. A connection being edited
 * is the connection form (ConnectionDraft).
 */
package app.chat.ui

import app.adb.discovery.FolderPickerState
import app.ui.RuntimeDescriptor
import com.dalvaro.andcode.data.connection.ConnectionProfile

typealias ConnectionDraft = app.adb.discovery.ChatMessageState

data class ConnectionsUiState(
    val runtimes: List<RuntimeDescriptor>,
    val connections: List<ConnectionProfile>,
    val workspaces: List<String>,
    val selectedWorkspace: String?,
    val folderPicker: FolderPickerState,
)
