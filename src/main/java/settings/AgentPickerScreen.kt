/*
 * The agent page: the OpenCode agents to pick from, the selected (or stored) one marked; picking
 * one stores it as the app's agent and tells the page's handlers. Below them, with a Claude Code
 * runtime among the app's runtimes, its Claude Code section.
 */
package settings

import agents.AgentCatalog
import agentstore.AgentPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalvaro.andcode.R
import handlers.AgentSelectionHandler

/** The name an agent is shown under: its id, capitalised. */
@Composable
fun agentOptionLabel(option: AgentCatalog.Option): String? = option.id.replaceFirstChar { it.uppercase() }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentPickerScreen(
    options: List<AgentCatalog.Option>,
    selectedId: String?,
    onAgentSelected: (String) -> Unit,
    preferences: AgentPreferences,
    selectionHandler: AgentSelectionHandler,
    onBack: () -> Unit,
    claudeCode: app.runtime.actions.ClaudeCodeActions,
    claudeCodeRuntime: app.runtime.ClaudeCodeProvider?,
) {
    // The stored agent is the selection where the catalogue names none.
    val selected = selectedId ?: preferences.settings.collectAsState().value.agentId
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.agent_server_agent)) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.settings_back)) } },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            items(options, key = { it.id }) { option ->
                val pick = {
                    preferences.setAgentId(option.id)
                    onAgentSelected(option.id)
                    selectionHandler(option.id)
                }
                ListItem(
                    headlineContent = { Text(agentOptionLabel(option).orEmpty()) },
                    supportingContent = option.description?.let { { Text(it) } },
                    leadingContent = { RadioButton(option.id == selected, onClick = pick) },
                    modifier = Modifier.clickable(onClick = pick),
                )
            }
            if (claudeCodeRuntime != null) item { ClaudeCodeSection(claudeCode, claudeCodeRuntime) }
        }
    }
}
