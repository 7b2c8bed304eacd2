/*
 * The OpenCode server page: while the on-device server is the selected runtime, its state with
 * start, stop and restart, update once installed and rollback once updated, each confirmed in a
 * dialog; then the OpenCode settings pages (model visibility, MCP
 * servers, server info, the agent with the selected one's name, agent instructions).
 */
package agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.runtime.model.RuntimeInstalling
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStarting
import app.settings2.LazyHeader
import com.dalvaro.andcode.R
import settings.AgentServerUiState
import settings.runtimeStatusText

/**
 * Holds no state of its own: every flag it reads comes from AgentServerUiState, and every button
 * only calls its callback, so the caller must change the state for buttons, rows or dialogs to
 * change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentServerScreen(
    state: AgentServerUiState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRestart: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onRequestUpdate: () -> Unit,
    onDismissUpdate: () -> Unit,
    onConfirmUpdate: () -> Unit,
    onRequestRollback: () -> Unit,
    onDismissRollback: () -> Unit,
    onConfirmRollback: () -> Unit,
    onBack: () -> Unit,
    onOpenModelVisibility: () -> Unit,
    onOpenMcp: () -> Unit,
    selectedAgentLabel: String,
    onOpenAgent: () -> Unit,
    onOpenAgentInstructions: () -> Unit,
) {
    // The content column scrolls and gets the Scaffold's padding first, then 16dp more, so the top
    // bar never covers the first row.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_agent_opencode)) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.settings_back)) } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The on-device server's state and buttons, while it is the selected runtime.
            if (state.onDevice) {
                // runtimeStatusText turns the current status into the line shown above the
                // server's buttons.
                Text(runtimeStatusText(state.status))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A running server offers stop and restart; an installing or starting one
                    // offers no button; any other status offers start.
                    if (state.status is RuntimeRunning) {
                        OutlinedButton(onStop) { Text(stringResource(R.string.agent_server_stop)) }
                        OutlinedButton(onRestart) { Text(stringResource(R.string.agent_server_restart)) }
                    } else if (state.status !is RuntimeInstalling && state.status !is RuntimeStarting) {
                        // For example, a status that is neither running, installing nor starting
                        // (such as a stopped server) shows only start here.
                        OutlinedButton(onStart) { Text(stringResource(R.string.agent_server_start)) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This button calls onCheckForUpdate, not onRequestUpdate; the update dialog
                    // below opens only once the caller sets confirmUpdate.
                    if (state.installed) OutlinedButton(onCheckForUpdate) { Text(stringResource(R.string.agent_server_update)) }
                    // When neither installed nor canRollBack is set, this row is composed with no
                    // children.
                    if (state.canRollBack) OutlinedButton(onRequestRollback) { Text(stringResource(R.string.agent_server_rollback)) }
                }
            }
            // These four entries are shown whether or not the on-device server is the selected
            // runtime.
            LazyHeader.item(Icons.Filled.Settings, stringResource(R.string.settings_model_visibility), null, onClick = onOpenModelVisibility)
            LazyHeader.item(Icons.Filled.Settings, stringResource(R.string.settings_mcp), null, onClick = onOpenMcp)
            // Only this entry has a subtitle: selectedAgentLabel, the selected agent's label as
            // the caller gives it.
            LazyHeader.item(Icons.Filled.Person, stringResource(R.string.agent_server_agent), selectedAgentLabel, onClick = onOpenAgent)
            LazyHeader.item(Icons.Filled.Info, stringResource(R.string.settings_agent_instructions), null, onClick = onOpenAgentInstructions)
        }
    }
    // Both dialogs are outside the onDevice check, so either shows whenever its flag is set, even
    // when the server's buttons are hidden.
    if (state.confirmUpdate) {
        // A tap outside or on cancel calls onDismissUpdate and the confirm button calls
        // onConfirmUpdate; the dialog stays until the caller clears confirmUpdate.
        AlertDialog(
            onDismissRequest = onDismissUpdate,
            confirmButton = { TextButton(onConfirmUpdate) { Text(stringResource(R.string.agent_server_update)) } },
            dismissButton = { TextButton(onDismissUpdate) { Text(stringResource(R.string.settings_cancel)) } },
            text = { Text(stringResource(R.string.agent_server_update_confirm)) },
        )
    }
    // The rollback dialog works the same way with its own flag and callbacks; if both flags are
    // set, both dialogs are composed.
    if (state.confirmRollback) {
        // Confirming calls onConfirmRollback; cancelling or tapping outside calls
        // onDismissRollback.
        AlertDialog(
            onDismissRequest = onDismissRollback,
            confirmButton = { TextButton(onConfirmRollback) { Text(stringResource(R.string.agent_server_rollback)) } },
            dismissButton = { TextButton(onDismissRollback) { Text(stringResource(R.string.settings_cancel)) } },
            text = { Text(stringResource(R.string.agent_server_rollback_confirm)) },
        )
    }
}
