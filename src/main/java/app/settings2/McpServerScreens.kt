/*
 * The MCP servers page of one runtime (moved here from McpScreens' companion, where nothing else
 * used it): McpScreen reads McpSettingsViewModel's state, shows the server cards and the add/edit,
 * remove-confirm, sign-in code and error dialogs from it, and sends every edit back through the
 * view model. The server list, its cards' content, the form, the toolbar and the add button are
 * the parts McpScreen names.
 */
package app.settings2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.RuntimeProfile
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.McpServer
import viewmodels.LambdaViewModelFactory

// One dialog serves both adding and editing an MCP server. A non-null editingServerName
// selects the edit titles, and onAdd is called in both cases.
@Composable
internal fun AddServerDialog(
    state: McpSettingsState,
    onNameChange: (String) -> Unit,
    onCommandChange: (String) -> Unit,
    onUrlChange: (String) -> Unit,
    onHeadersChange: (String) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit
) {
    val isEditing = state.editingServerName != null
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAdd) { Text(if (isEditing) "Save" else "Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(if (isEditing) "Edit MCP server" else "Add MCP server") },
        text = {
            McpServerForm(state, isEditing, onNameChange, onCommandChange, onUrlChange, onHeadersChange)
        }
    )
}

// Asks for the authorization code of one MCP server. Submit needs a non-blank code, and
// both buttons lock while a submission is running.
@Composable
internal fun McpAuthDialog(
    serverName: String,
    code: String,
    isSubmitting: Boolean,
    onCodeChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onSubmit, enabled = code.isNotBlank() && !isSubmitting) { Text("Submit") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("Cancel") }
        },
        title = { Text(serverName) },
        text = {
            OutlinedTextField(
                value = code,
                onValueChange = onCodeChange,
                label = { Text("Authorization code") },
                singleLine = true
            )
        }
    )
}

// A message dialog: a title, a text, a confirming button and, where onCancel is given, Cancel.
@Composable
private fun McpMessageDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit, onCancel: (() -> Unit)? = null) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = onCancel?.let { { TextButton(onClick = it) { Text("Cancel") } } },
        title = { Text(title) },
        text = { Text(text) }
    )
}

// Chooses one action button in priority order: Authenticate, then Enable, then Disconnect,
// then Connect. A disabled server whose status is "needs_auth" still shows Authenticate
// when OAuth is supported. Enable and Disconnect both call onToggleConnection.
@Composable
internal fun McpServerActionButton(
    server: McpServer,
    isConnected: Boolean,
    isEnabled: Boolean,
    supportsOAuth: Boolean,
    isAuthenticating: Boolean,
    onConnect: () -> Unit,
    onToggleConnection: () -> Unit,
    onAuthenticate: () -> Unit
) {
    if (supportsOAuth && server.status == "needs_auth") {
        // Disabled while an authentication is already running, so a second tap cannot
        // start another flow.
        TextButton(onClick = onAuthenticate, enabled = !isAuthenticating) { Text("Authenticate") }
    } else if (!isEnabled) {
        TextButton(onClick = onToggleConnection) { Text("Enable") }
    } else if (isConnected) {
        TextButton(onClick = onToggleConnection) { Text("Disconnect") }
    } else {
        TextButton(onClick = onConnect) { Text("Connect") }
    }
}

// Edit and Remove only forward the taps to the actions object; any removal confirmation is
// handled by the caller.
@Composable
internal fun McpServerButtons(actions: McpServerActions) {
    TextButton(onClick = actions.onEdit) { Text("Edit") }
    OutlinedButton(onClick = actions.onRemove) { Text("Remove") }
}

// MCP server settings for one runtime profile. It gets a per-profile McpSettingsViewModel,
// renders its state, and shows the add, remove-confirm, auth and error dialogs from that
// state.
@Composable
internal fun McpScreen(
    runtimeViewModel: RuntimeViewModel,
    profile: RuntimeProfile,
    onOpenBrowser: (String) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Keying by profile id gives every profile its own view model in the same store, so
    // switching profiles does not reuse another profile's server list.
    val viewModelKey = "mcp-" + profile.id
    // The factory lambda is remembered so a new one is created only when the view model,
    // profile or context changes. viewModel() still calls it only when no instance exists
    // for the key.
    val createViewModel: () -> McpSettingsViewModel = remember(runtimeViewModel, profile, context) {
        { McpSettingsViewModel(runtimeViewModel, profile, context) }
    }
    val mcpViewModel: McpSettingsViewModel = viewModel(
        key = viewModelKey,
        factory = LambdaViewModelFactory(createViewModel)
    )
    val state by mcpViewModel.state.collectAsState()
    // The name awaiting confirmation is saveable, so the confirmation dialog survives a
    // configuration change.
    val pendingRemoval = rememberSaveable { mutableStateOf<String?>(null) }

    settingsScaffold(
        title = stringResource(R.string.mcp_title),
        onBack = onBack,
        actions = { McpToolbarActions(mcpViewModel) },
        floatingActionButton = { AddMcpServerButton(mcpViewModel) }
    ) { padding -> Column(Modifier.padding(padding)) {
        McpServerList(state, mcpViewModel, onOpenBrowser, pendingRemoval)
    } }

    // Each dialog is controlled by its own state field. Several can be open at once, and
    // those declared later draw on top.
    if (state.showAddDialog) {
        AddServerDialog(
            state = state,
            onNameChange = mcpViewModel::updateAddName,
            onCommandChange = mcpViewModel::updateAddCommand,
            onUrlChange = mcpViewModel::updateAddUrl,
            onHeadersChange = mcpViewModel::updateAddHeaders,
            onAdd = mcpViewModel::addServer,
            onDismiss = mcpViewModel::dismissAddDialog
        )
    }

    // Copied into a local so the confirm lambda removes exactly the name that was shown.
    val removalName = pendingRemoval.value
    if (removalName != null) {
        val cancel = { pendingRemoval.value = null }
        McpMessageDialog("Remove $removalName?", "The server will be removed from this runtime.", "Remove", {
            mcpViewModel.removeServer(removalName)
            pendingRemoval.value = null
        }, cancel, cancel)
    }

    // A non-null server name opens the auth dialog; dismissAuth is expected to clear it.
    val authServerName = state.authServerName
    if (authServerName != null) {
        McpAuthDialog(
            serverName = authServerName,
            code = state.authCode,
            isSubmitting = state.isCompletingAuth,
            onCodeChange = mcpViewModel::updateOAuthCode,
            onSubmit = mcpViewModel::completeAuth,
            onDismiss = mcpViewModel::dismissAuth
        )
    }

    // Errors from any view-model action end up here. Both dismissing and OK call
    // clearError, which is what hides the dialog.
    val error = state.error
    if (error != null) {
        McpMessageDialog("Error", error, "OK", mcpViewModel::clearError, mcpViewModel::clearError)
    }
}

// Card for one MCP server. A status of either "connected" or "running" counts as connected
// when the content picks its action button.
@Composable
internal fun McpServerCard(
    server: McpServer,
    onConnect: () -> Unit,
    onToggleConnection: () -> Unit,
    onToggleExpanded: () -> Unit,
    onAuthenticate: () -> Unit,
    isEnabled: Boolean,
    supportsOAuth: Boolean,
    isAuthenticating: Boolean,
    actions: McpServerActions
) {
    val isConnected = server.status == "connected" || server.status == "running"
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 1.dp
    ) {
        McpServerCardContent(
            server,
            isConnected,
            isEnabled,
            supportsOAuth,
            isAuthenticating,
            onConnect,
            onToggleConnection,
            onAuthenticate,
            onToggleExpanded,
            actions
        )
    }
}

/** What a server card's Edit and Remove do. */
class McpServerActions(val onEdit: () -> Unit, val onRemove: () -> Unit)

/** Reloads the server list. */
@Composable
internal fun McpToolbarActions(viewModel: McpSettingsViewModel) {
    IconButton(viewModel::refresh) { Icon(Icons.Filled.Refresh, stringResource(R.string.mcp_refresh)) }
}

/** Opens the add dialog, where the runtime lets its servers be edited. */
@Composable
internal fun AddMcpServerButton(viewModel: McpSettingsViewModel) {
    val state by viewModel.state.collectAsState()
    if (state.canEditServers) {
        FloatingActionButton(viewModel::showAddDialog) { Icon(Icons.Filled.Add, stringResource(R.string.mcp_add)) }
    }
}

/**
 * The servers as cards. Where the runtime cannot toggle servers every server counts as enabled;
 * Remove only asks for the confirmation (pendingRemoval).
 */
@Composable
internal fun McpServerList(state: McpSettingsState, viewModel: McpSettingsViewModel, onOpenBrowser: (String) -> Unit, pendingRemoval: MutableState<String?>) {
    if (state.servers.isEmpty()) {
        Text(stringResource(if (state.isLoading) R.string.mcp_loading else R.string.mcp_empty), Modifier.padding(16.dp))
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(state.servers, key = { it.name }) { server ->
            McpServerCard(
                server,
                onConnect = { viewModel.connect(server.name) },
                onToggleConnection = { viewModel.toggle(server.name) },
                onToggleExpanded = { viewModel.toggleExpanded(server.name) },
                onAuthenticate = { viewModel.authenticate(server.name, onOpenBrowser) },
                isEnabled = !state.canToggleServers || server.name in state.enabledServers,
                supportsOAuth = state.supportsOAuth,
                isAuthenticating = server.name in state.authPendingServers,
                actions = McpServerActions({ viewModel.editServer(server) }, { pendingRemoval.value = server.name }),
            )
        }
    }
}

/** A card's content: name, status and error, its action button; expanded, its tools and Edit/Remove. */
@Composable
internal fun McpServerCardContent(
    server: McpServer,
    isConnected: Boolean,
    isEnabled: Boolean,
    supportsOAuth: Boolean,
    isAuthenticating: Boolean,
    onConnect: () -> Unit,
    onToggleConnection: () -> Unit,
    onAuthenticate: () -> Unit,
    onToggleExpanded: () -> Unit,
    actions: McpServerActions,
) {
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Column(Modifier.weight(1f)) {
                Text(server.name, style = MaterialTheme.typography.titleMedium)
                Text(server.status.orEmpty())
                server.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            McpServerActionButton(server, isConnected, isEnabled, supportsOAuth, isAuthenticating, onConnect, onToggleConnection, onAuthenticate)
        }
        TextButton({ expanded = !expanded; onToggleExpanded() }) { Text(stringResource(if (expanded) R.string.mcp_less else R.string.mcp_more)) }
        if (expanded) {
            server.tools.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { McpServerButtons(actions) }
        }
    }
}

/** The add/edit form: name (fixed while editing), command of a local server or URL of a remote one, and its headers. */
@Composable
internal fun McpServerForm(
    state: McpSettingsState,
    isEditing: Boolean,
    onNameChange: (String) -> Unit,
    onCommandChange: (String) -> Unit,
    onUrlChange: (String) -> Unit,
    onHeadersChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(state.addName, onNameChange, label = { Text(stringResource(R.string.mcp_name)) }, singleLine = true, enabled = !isEditing)
        OutlinedTextField(state.addCommand, onCommandChange, label = { Text(stringResource(R.string.mcp_command)) }, singleLine = true)
        OutlinedTextField(state.addUrl, onUrlChange, label = { Text(stringResource(R.string.mcp_url)) }, singleLine = true)
        OutlinedTextField(state.addHeaders, onHeadersChange, label = { Text(stringResource(R.string.mcp_headers)) })
    }
}
