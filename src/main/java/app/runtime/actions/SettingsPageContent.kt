/*
 * The route contents of three settings pages, picked by kind: 0 server info (the selected
 * runtime's server: health and version, its agents, commands and skills, through ScreenViewModel),
 * 1 the LLMcode account (the account screen, app.ui.common.AccountSettingsContent), 2 model visibility (every model of the selected runtime's providers with a
 * switch; a hidden model is left out of the model pickers; each provider with a Disconnect button).
 */
package app.runtime.actions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.agent.AgentController
import app.settings2.ProviderSettingsViewModel
import app.settings2.ScreenViewModel
import app.ui2.ViewModelFactoryAdapter
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.ProviderCatalog
import kotlinx.coroutines.launch

/**
 * source is cast according to kind. It must be an AgentController for 0, a Context for 1, and a
 * ProviderSettingsViewModel for any other value. A source of the wrong type throws a
 * ClassCastException when the page is composed.
 */
class SettingsPageContent(private val source: Any, private val navController: NavHostController, private val kind: Int) : RouteContent() {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        when (kind) {
            0 -> ServerInfoPage(source as AgentController)
            // The account page has its own frame. It leaves through navigateUp, not through the
            // back stack pop of Page's arrow.
            1 -> app.ui.common.AccountSettingsContent(source as android.content.Context) { navController.navigateUp() }
            else -> ModelVisibilityPage(source as ProviderSettingsViewModel)
        }
    }

    /**
     * Page is the frame shared by pages 0 and 2. It has a top bar with the title resource and a
     * back arrow that pops the back stack. The content goes in a padded column with 8 dp between
     * items.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Page(title: Int, content: @Composable () -> Unit) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(title)) },
                    navigationIcon = { IconButton({ navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.settings_back)) } },
                )
            },
        ) { padding -> Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() } }
    }

    @Composable
    private fun ServerInfoPage(servers: AgentController) {
        // The fixed key returns the same ScreenViewModel to this page within the current view
        // model store owner. The factory runs only when no instance exists yet, so a servers value
        // from a later composition is not used.
        val viewModel = viewModel<ScreenViewModel>(key = "settings-server-info", factory = ViewModelFactoryAdapter { ScreenViewModel(servers) })
        val state by viewModel.state.collectAsState()
        Page(R.string.settings_server_info) {
            // The error and version lines appear only when they are set. The three list headers
            // below are always shown, even when their lists are empty.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.health?.let { Text(stringResource(R.string.server_info_version, it.version)) }
            LazyColumn {
                item { Text(stringResource(R.string.server_info_agents), style = MaterialTheme.typography.titleSmall) }
                items(state.agents) { ListItem(headlineContent = { Text(it) }) }
                item { Text(stringResource(R.string.server_info_commands), style = MaterialTheme.typography.titleSmall) }
                items(state.commands) { ListItem(headlineContent = { Text(it) }) }
                item { Text(stringResource(R.string.server_info_skills), style = MaterialTheme.typography.titleSmall) }
                items(state.skills) { ListItem(headlineContent = { Text(it) }) }
            }
        }
    }

    @Composable
    private fun ModelVisibilityPage(viewModel: ProviderSettingsViewModel) {
        // Which models are hidden is read from the application's settings repository, not from the
        // view model. This requires the application object to be an AndCodeApplication.
        val settings = (LocalContext.current.applicationContext as AndCodeApplication).settingsRepository
        val preferences by settings.settings.collectAsState()
        // catalog and loadError start empty and are filled by the effect below. Until it finishes,
        // no provider is listed.
        var catalog by remember { mutableStateOf<ProviderCatalog?>(null) }
        var loadError by remember { mutableStateOf<String?>(null) }
        val auth by viewModel.modelState.collectAsState()
        // The effect runs once for each view model and asks the active runtime for its providers.
        // With no active runtime, the catalog is null and no error is shown. On a failure,
        // loadError keeps the exception's message, or its text when there is no message, and the
        // catalog stays null.
        LaunchedEffect(viewModel) {
            catalog = runCatching { viewModel.providerRegistry.activeRuntime.value?.providers() }
                .onSuccess { loadError = null }
                .onFailure { loadError = it.message ?: it.toString() }
                .getOrNull()
        }
        Page(R.string.settings_model_visibility) {
            auth.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // A provider is listed when the catalog marks it connected and modelState does not
            // list it as locally disconnected. For example, with all = a, b, c, connected = a, b
            // and locallyDisconnected = b, only a is shown.
            val connected = catalog?.let { c -> c.all.filter { it.id in c.connected && it.id !in auth.locallyDisconnected } }.orEmpty()
            LazyColumn {
                // Each provider adds a header item followed by one item per model, all in one
                // LazyColumn, so a provider's models come right after its header.
                connected.forEach { provider ->
                    item {
                        // Disconnect calls the view model. The provider leaves this list only once
                        // modelState reports its id in locallyDisconnected.
                        ListItem(
                            headlineContent = { Text(provider.name, style = MaterialTheme.typography.titleSmall) },
                            trailingContent = { OutlinedButton({ viewModel.disconnectProvider(provider.id) }, Modifier.testTag("disconnect/" + provider.id)) { Text(stringResource(R.string.provider_disconnect)) } },
                        )
                    }
                    // Model items are keyed by provider id and model id. For example, provider x
                    // with model y gets the key x/y. The same string is the switch's test tag and
                    // the entry looked up in hiddenModels.
                    items(provider.models.values.toList(), key = { provider.id + "/" + it.id }) { model ->
                        val key = provider.id + "/" + model.id
                        // The switch is on while the model is visible, that is, while its key is
                        // absent from hiddenModels. Any change calls toggleHiddenModel and ignores
                        // the value the switch passes, so the stored set alone decides the next
                        // state.
                        ListItem(
                            headlineContent = { Text(model.name) },
                            trailingContent = {
                                Switch(key !in preferences.hiddenModels, { settings.toggleHiddenModel(provider.id, model.id) }, Modifier.testTag(key))
                            },
                        )
                    }
                }
            }
        }
    }
}
