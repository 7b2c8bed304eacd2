/*
 * The settings pages for the text the app hands to the agents: kind 0 the agent instructions
 * (written into the on-device runtime's instructions file), kind 1 the global project actions.
 * The page starts from the stored text read through the preferences source, edits a draft and
 * saves it to the settings store; back leaves without saving.
 */
package app.runtime.actions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.settings.AppSettingsRepository
import app.settings.Preferences
import com.dalvaro.andcode.R

/**
 * source is called again on every composition, and its result is cast to Preferences, so it must
 * return one or the page throws. kind 0 selects the agent instructions for both the text and the
 * title. Any other value selects the global project actions.
 */
class ProjectSettingsRouteContent(
    private val source: () -> Any?,
    private val store: AppSettingsRepository,
    private val navController: NavHostController,
    private val kind: Int,
) : RouteContent() {
    /**
     * The opt-in covers TopAppBar.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val preferences = source() as Preferences
        val stored = if (kind == 0) preferences.agentInstructions else preferences.globalProjectActions
        // The draft is keyed on the stored text. When the text read from source changes, the draft
        // is reset to it and unsaved edits are lost. While the stored text stays the same,
        // rememberSaveable keeps the draft across configuration changes.
        var draft by rememberSaveable(stored) { mutableStateOf(stored) }
        val title = stringResource(if (kind == 0) R.string.settings_agent_instructions else R.string.settings_project_actions)
        // Save writes the draft through the store for the current kind but stays on the page. Only
        // the back arrow leaves, by popping the back stack, and it discards any draft that was not
        // saved.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        IconButton({ navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.settings_back)) }
                    },
                    actions = {
                        TextButton({ if (kind == 0) store.setAgentInstructions(draft) else store.setGlobalProjectActions(draft) }) {
                            Text(stringResource(R.string.settings_save))
                        }
                    },
                )
            },
        ) { padding ->
            OutlinedTextField(draft, { draft = it }, Modifier.fillMaxSize().padding(padding).padding(16.dp), label = { Text(title) })
        }
    }
}
