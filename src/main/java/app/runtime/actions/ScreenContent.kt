/*
 * Renders one navigation destination per ScreenContent instance. The integer kind picks a branch
 * in invoke, and the untyped slots first and second are cast back to whatever that branch expects,
 * such as a view model, a context, a catalog supplier or the application. Each branch builds or
 * receives its view model, collects its UI state as Compose state, wraps navigation and view-model
 * calls in remembered callbacks, and hands them to one screen composable. The explorer and
 * code-viewer branches key their view models by runtime and path or by back stack entry, and
 * launch a fallback effect when their inputs cannot be resolved. The constructor used must match
 * the kind, because a slot of the wrong type fails at its cast when the screen first composes.
 */
package app.runtime.actions

import com.dalvaro.andcode.R
import agents.AgentCatalog
import agents.AgentServerScreen
import agents.WorkspaceAction
import agentstore.AgentPreferences
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import callbacks.CodeViewerInitializer
import callbacks.DiffCallback
import app.settings2.GitHubAccountScreen
import app.settings2.ProviderSettingsViewModel
import com.dalvaro.andcode.AndCodeApplication
import files.FileOpenCallback
import handlers.AgentSelectionHandler
import intents.ContextCallback
import links.LinkCallback
import model.AgentKind
import model.RuntimeConnection
import model.ServerSettings
import model.Workspace
import providers.AgentCatalogProvider
import settings.AgentPickerScreen
import settings.AgentServerViewModel
import settings.ConnectionFormScreen
import settings.RuntimeManagementScreen
import settings.ServerSetupScreen
import settings.WorkspaceExplorerScreen
import settings.agentOptionLabel
import viewmodels.AppViewModelInitializer
import viewmodels.CodeViewerProvider
import viewmodels.LambdaViewModelFactory
import viewmodels.NavigationCallback
import viewmodels.ViewModelAction
import workspace.CodeViewerScreen
import workspace.CodeViewerViewModel
import workspace.FileActions
import workspace.RuntimeManagementViewModel
import workspace.WorkspaceConnectionViewModel
import workspace.WorkspaceViewModel

/** The route contents of the settings, connection, runtime, workspace and code viewer pages. */
typealias ScreenRouteContent = ScreenContent

/**
 * Content of a navigation destination; [kind] selects the screen and
 * [first] / [second] hold the values that screen needs.
 */
@Suppress("UNCHECKED_CAST")
class ScreenContent private constructor(
    val kind: Int,
    val navController: NavHostController,
    val first: Any?,
    val second: Any?,
) : RouteContent() {
    /**
     * Kind 7 has no numbered branch, so it reaches the else branch of invoke, which reads first as
     * the code viewer provider and second as the application.
     */
    constructor(
        navController: NavHostController,
        codeViewerProvider: CodeViewerProvider,
        application: AndCodeApplication,
    ) : this(7, navController, codeViewerProvider, application)

    /**
     * Kind 1 stores the catalog provider in first and the context in second, the reverse of the
     * parameter order; branch 1 invokes first as a function returning the catalog, so the cast
     * only succeeds if the provider is such a function.
     */
    constructor(
        context: Context,
        navController: NavHostController,
        agentCatalogProvider: AgentCatalogProvider,
    ) : this(1, navController, agentCatalogProvider, context)

    /**
     * General form for kinds without a typed constructor (0, 2, 3, 5 and 6): the caller chooses
     * kind and must pass first and second in the types that branch casts to, because nothing here
     * checks them.
     */
    constructor(
        first: Any,
        second: Any,
        navController: NavHostController,
        kind: Int,
    ) : this(kind, navController, first, second)

    /**
     * Kind 4 keeps onDone in second, and the form receives it as its final argument.
     */
    internal constructor(
        connectionViewModel: WorkspaceConnectionViewModel,
        navController: NavHostController,
        onDone: () -> Unit,
    ) : this(4, navController, connectionViewModel, onDone)

    /**
     * Both slots hold suppliers that are invoked on every recomposition, so the explorer follows
     * the current workspace and runtime; if either supplier returns null, the fallback effect runs
     * instead of the screen.
     */
    @Composable
    private fun renderExplorer(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val workspace = (first as () -> Workspace?)()
        val runtime = (second as () -> RuntimeConnection?)()
        if (workspace != null && runtime != null) {
            // The key joins runtime id and workspace path, so runtime r1 with path /src gives
            // workspace-explorer-r1-/src; each runtime and workspace pair gets its own
            // WorkspaceViewModel, and returning to the same pair reuses it.
            val key = "workspace-explorer-" + runtime.id + "-" + workspace.path
            // A new initializer is built only when runtime or workspace changes, and the factory
            // calls it only when no view model exists yet for the key.
            val initializer = remember(runtime, workspace) { WorkspaceAction<WorkspaceViewModel>(runtime, 10, workspace) }
            val viewModel = viewModel<WorkspaceViewModel>(key = key, factory = LambdaViewModelFactory(initializer))
            val uiState = viewModel.uiState.collectAsState()
            // Bound references to localFile and delete on this view model instance; remembering on
            // the view model keeps them tied to the same instance.
            val fileActions = remember(viewModel) { FileActions(viewModel::localFile, viewModel::delete) }
            val state = uiState.value
            val onBack = remember(navController) { NavigationAction(navController, 14) }
            val onRefresh = viewModel::refresh
            // The State object is passed instead of its value, so the callback reads the state
            // current at the moment a file is opened, not the state from this composition.
            val onOpenFile = remember(viewModel, navController, runtime, uiState) {
                FileOpenCallback(viewModel, navController, runtime, uiState, 13)
            }
            val onNavigateUp = viewModel::navigateUp
            val onSearch = viewModel::updateSearch
            val onRefreshChanges = viewModel::refreshChanges
            val onWorkspaceAction = remember(navController, workspace) { WorkspaceAction<Unit>(navController, 11, workspace) }
            val onDiff = remember(navController, runtime, workspace) { DiffCallback(navController, runtime, workspace, 18) }
            // Every argument is positional, and eight nulls sit between the refresh-changes
            // callback and the workspace action; adding or reordering screen parameters shifts
            // every argument after them.
            WorkspaceExplorerScreen(
                state, onBack, onRefresh, onOpenFile, onNavigateUp, onSearch, onRefreshChanges,
                null, null, null, null, null, null, null, null,
                onWorkspaceAction, onDiff,
                // File actions are only offered when the explorer state allows them.
                if (uiState.value.allowsFileActions) fileActions else null,
            )
        } else {
            // The remembered fallback is the effect body and Unit is its key, so it starts once
            // while this branch stays composed and does not restart on recomposition.
            val fallback = remember(navController) { ExplorerFallbackEffect(navController) }
            LaunchedEffect(Unit, fallback)
        }
    }

    /**
     * Each branch reads first and second through unchecked casts, so a mismatch between the
     * constructor used and kind appears as a cast failure inside the matching branch.
     */
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        when (kind) {
            0 -> {
                // Kind 0 expects server settings in first and a context in second; the agent kind
                // passed to the setup screen is always OPEN_CODE.
                val context = second as Context
                val onContextAction = remember(context) { ContextCallback(context, 8) }
                val onBack = remember(navController) { NavigationCallback(navController, 25) }
                ServerSetupScreen(first as ServerSettings, AgentKind.OPEN_CODE, onContextAction, onBack)
            }

            1 -> {
                // Goes through applicationContext, so any context from this app works in second,
                // but the application object must be this app's application class or the cast
                // fails.
                val application = (second as Context).applicationContext as AndCodeApplication
                val initializer = remember(application) { AppViewModelInitializer(application, 10) }
                // The key is fixed, so every kind 1 destination that uses the same view model
                // store shares one AgentServerViewModel.
                val viewModel = viewModel<AgentServerViewModel>(
                    key = "settings-agent-opencode",
                    factory = LambdaViewModelFactory(initializer),
                )
                val state = viewModel.uiState.collectAsState().value
                val onStart = viewModel::start
                val onStop = viewModel::stop
                val onRestart = viewModel::restart
                val onCheckForUpdate = viewModel::checkForUpdate
                val onRequestUpdate = viewModel::requestUpdate
                val onDismissUpdate = viewModel::dismissUpdate
                val onConfirmUpdate = viewModel::confirmUpdate
                val onRequestRollback = viewModel::requestRollback
                val onDismissRollback = viewModel::dismissRollback
                val onConfirmRollback = viewModel::confirmRollback
                val onNavigation1 = remember(navController) { NavigationAction(navController, 1) }
                val onNavigation2 = remember(navController) { NavigationAction(navController, 2) }
                val onNavigation3 = remember(navController) { NavigationAction(navController, 3) }
                // The supplier runs on each recomposition, so the label always reflects the
                // catalog's current selection.
                val catalog = (first as () -> AgentCatalog)()
                // Matches on selectedId; when no option matches, or the label comes back null, the
                // elvis operator falls back to the string resource.
                // The stored agent is the selection where the catalogue names none.
                val stored = application.settingsRepository.settings.collectAsState().value.agentId
                val selected = catalog.options.firstOrNull { it.id == (catalog.selectedId ?: stored) }
                val selectedLabel = (if (selected != null) agentOptionLabel(selected) else null)
                    ?: stringResource(R.string.agent_server_default_agent)
                val onNavigation4 = remember(navController) { NavigationAction(navController, 4) }
                val onNavigation5 = remember(navController) { NavigationAction(navController, 5) }
                // After state come ten view-model callbacks, then three navigation actions, the
                // label and two more navigation actions, in the order the screen declares its
                // parameters.
                AgentServerScreen(
                    state, onStart, onStop, onRestart, onCheckForUpdate, onRequestUpdate, onDismissUpdate,
                    onConfirmUpdate, onRequestRollback, onDismissRollback, onConfirmRollback,
                    onNavigation1, onNavigation2, onNavigation3, selectedLabel, onNavigation4, onNavigation5,
                )
            }

            2 -> {
                val catalog = (first as () -> AgentCatalog)()
                val options = catalog.options
                // Kind 2 expects the picker route in second; its preferences and selection handler
                // are cast again to their concrete types before being passed on.
                val route = second as AgentPickerRoute
                val onAgentSelected = route.onAgentSelected
                val onBack = remember(navController) { NavigationAction(navController, 7) }
                AgentPickerScreen(
                    options,
                    catalog.selectedId,
                    onAgentSelected,
                    route.preferences as AgentPreferences,
                    route.selectionHandler as AgentSelectionHandler,
                    onBack,
                    route.claudeCode,
                    route.claudeCodeRuntime(),
                )
            }

            3 -> {
                // Kind 3 uses a view model supplied in first instead of creating one, so its
                // lifetime belongs to whoever built this content.
                val viewModel = first as ProviderSettingsViewModel
                val state = viewModel.uiState.collectAsState().value
                val onBeginDeviceFlow = viewModel::beginGitHubDeviceFlow
                val onDisconnect = viewModel::logout
                val context = second as Context
                // Rebuilt only when the context or the view model changes.
                val onLink = remember(context, viewModel) { LinkCallback(context, 19, viewModel) }
                val onBack = remember(navController) { NavigationAction(navController, 10) }
                GitHubAccountScreen(state, onBeginDeviceFlow, onDisconnect, onLink, onBack)
            }

            4 -> {
                // Like kind 3, kind 4 takes its view model ready-made from first.
                val viewModel = first as WorkspaceConnectionViewModel
                val onTestConnection = viewModel::checkHealth
                val onViewModelAction = remember(viewModel) { ViewModelAction(viewModel, 2) }
                val onBack = remember(navController) { NavigationAction(navController, 11) }
                ConnectionFormScreen(onTestConnection, onViewModelAction, onBack, second as () -> Unit)
            }

            5 -> {
                // Kind 5 expects the application in first and the connection view model in second.
                val application = first as AndCodeApplication
                val initializer = remember(application) { AppViewModelInitializer(application, 12) }
                val viewModel = viewModel<RuntimeManagementViewModel>(
                    key = "local-runtime-management",
                    factory = LambdaViewModelFactory(initializer),
                )
                val uiState = viewModel.uiState.collectAsState()
                val runtimeReady = uiState.value.runtimeReady
                val connectionViewModel = second as WorkspaceConnectionViewModel
                // The effect receives the State object and both view models, so each run after a
                // readiness change can read the latest UI state instead of the value captured in
                // this composition.
                val readyEffect = remember(uiState, viewModel, connectionViewModel, navController) {
                    RuntimeReadyEffect(viewModel, connectionViewModel, navController, uiState)
                }
                // Re-runs whenever the runtime's readiness changes.
                LaunchedEffect(runtimeReady, readyEffect)
                val state = uiState.value
                // The navigation action is remembered per controller, so recompositions caused by
                // new UI states reuse the same callback.
                val onBack = remember(navController) { NavigationAction(navController, 13) }
                val onRefresh = viewModel::refresh
                val onRepair = viewModel::repair
                val onInstallFullDevelopmentTools = viewModel::installFullDevelopmentTools
                val onRequestDelete = viewModel::requestDelete
                val onDismissDelete = viewModel::dismissDelete
                val onConfirmDelete = viewModel::confirmDelete
                val onShowAdbPairDialog = viewModel::showAdbPairDialog
                val onDismissAdbPairDialog = viewModel::dismissAdbPairDialog
                val onAdbPair = viewModel::adbPair
                val onAdbConnect = viewModel::adbConnect
                val onAdbDisconnect = viewModel::adbDisconnect
                RuntimeManagementScreen(
                    state, onBack, onRefresh, onRepair, onInstallFullDevelopmentTools, onRequestDelete,
                    onDismissDelete, onConfirmDelete, onShowAdbPairDialog, onDismissAdbPairDialog,
                    onAdbPair, onAdbConnect, onAdbDisconnect,
                )
            }

            // Kind 6 needs suppliers for the workspace and the runtime in first and second, as
            // renderExplorer expects.
            6 -> renderExplorer(scope, backStackEntry)

            else -> {
                // If an argument is absent, requireNotNull throws; runCatching turns that, or a
                // failed decode, into a null route, which leads to the fallback below.
                val route = runCatching {
                    val runtimeId = requireNotNull(backStackEntry.arguments?.getString("runtimeId"))
                    val decodedRuntimeId = RouteArguments.decode(runtimeId)
                    val workspacePath = requireNotNull(backStackEntry.arguments?.getString("workspacePath"))
                    val decodedWorkspacePath = RouteArguments.decode(workspacePath)
                    val filePath = requireNotNull(backStackEntry.arguments?.getString("filePath"))
                    val decodedFilePath = RouteArguments.decode(filePath)
                    // The order is runtime id, workspace path, file path; route.first is used as
                    // the runtime id, and the whole triple goes to the initializer.
                    Triple(decodedRuntimeId, decodedWorkspacePath, decodedFilePath)
                }.getOrNull()
                val application = second as AndCodeApplication
                // The repository is queried only when the route parsed, and an id it does not know
                // also leads to the fallback.
                val runtime = if (route != null) application.runtimeRegistry().maybeRuntime(route.first) else null
                if (route != null && runtime != null) {
                    // Keyed by the back stack entry id, so each entry gets its own viewer view
                    // model, even when the same file is opened twice.
                    val key = "code-viewer-" + backStackEntry.id
                    val codeViewerProvider = first as CodeViewerProvider
                    // Remembered on all four inputs, so the factory gets a new initializer only
                    // when one of them changes.
                    val initializer = remember(runtime, route, codeViewerProvider, application) {
                        CodeViewerInitializer(runtime, route, codeViewerProvider, application, 10)
                    }
                    val viewModel = viewModel<CodeViewerViewModel>(
                        key = key,
                        factory = LambdaViewModelFactory(initializer),
                    )
                    val uiState = viewModel.uiState.collectAsState()
                    // Collecting the app-wide preferences here means a change of editor theme
                    // recomposes the open viewer.
                    val preferences = application.settingsRepository.settings.collectAsState()
                    val state = uiState.value
                    val editorTheme = preferences.value.syntaxTheme
                    val onStartEditing = viewModel::startEditing
                    val onUpdateDraft = viewModel::updateDraft
                    val onSave: () -> Unit = viewModel::save
                    val onStopEditing = viewModel::stopEditing
                    val onBack = remember(navController) { NavigationAction(navController, 16) }
                    CodeViewerScreen(
                        state, onBack, editorTheme, onStartEditing, onUpdateDraft, onSave, onStopEditing,
                    )
                } else {
                    // Runs once with Unit as its key whenever the route or its runtime cannot be
                    // resolved.
                    val fallback = remember(navController) { CodeViewerFallbackEffect(navController) }
                    LaunchedEffect(Unit, fallback)
                }
            }
        }
    }
}
