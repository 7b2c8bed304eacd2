/*
 * Builds the app's route table as a function object. The constructor captures every controller,
 * state holder, launcher and callback the screens need. invoke receives a builder and passes each
 * route string, with a content object built from those captured values, to composable on that
 * builder. Everything runs top to bottom in one pass, so calls follow statement order: setup and
 * chat, the settings pages, inbox, search and archive, schedules, then workspace and tool screens.
 * Helper callbacks and sources are made inside invoke just before the first route that needs them,
 * and one instance goes to every route that takes it.
 */
package app.ui2

import android.content.Context
import android.net.Uri
import androidx.compose.ui.text.input.TextFieldValue
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.dalvaro.andcode.AndCodeApplication
import app.chat.ChatSessionViewModel
import app.inbox.InboxUiState
import app.inbox.InboxViewModel
import app.search.SearchState
import app.settings2.ProviderSettingsViewModel
import app.adb.discovery.WorkspaceViewModel
import app.runtime.ModelDownloader
import app.runtime.RouteArgumentSpec
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Registers every app destination on the navigation graph builder.
internal class AppNavGraph(
    val navController: NavHostController,
    val repository: ProviderSettingsViewModel,
    val appVersion: String,
    val onOpenAssistantSettings: () -> Unit,
    val application: AndCodeApplication,
    val context: Context,
    val claudeCodeManager: WorkspaceViewModel,
    val onCompleteOnboarding: () -> Unit,
    val usageState: MutableState<*>,
    val sessionState: MutableState<*>,
    val setupState: MutableState<*>,
    val settingsStore: ChatSessionViewModel,
    val label: String,
    val workspaceKey: String,
    val pinnedState: MutableState<*>,
    val resumeState: MutableState<*>,
    val chatUi: Any?,
    val chatCallback: (Any?) -> Unit,
    val chatLauncher: ManagedActivityResultLauncher<*, *>,
    val onChatAction: () -> Unit,
    val drawerHost: FocusManager,
    val coroutineScope: CoroutineScope,
    val drawerState: DrawerState,
    val chatItems: List<*>,
    val chatInputState: MutableState<TextFieldValue>,
    val workingDirectory: File,
    val chatScope: CoroutineScope,
    val chatAttachmentsState: MutableState<List<Uri>>,
    val chatModelState: MutableState<Boolean>,
    val chatAgentState: MutableState<Boolean>,
    val voiceSettingsState: MutableState<*>,
    val chatSearchState: MutableState<*>,
    val chatScrollState: MutableState<*>,
    val projectSettingsState: MutableState<*>,
    val chatPermissionState: MutableState<*>,
    val chatToolState: MutableState<*>,
    val chatErrorState: MutableState<*>,
    val chatQueueState: MutableState<*>,
    val workspaceState: MutableState<*>,
    val chatSnapshotState: MutableIntState,
    val chatPromptState: MutableState<*>,
    val chatHistoryState: MutableState<*>,
    val settingsNavState: MutableState<*>,
    val settingsLauncher: ManagedActivityResultLauncher<*, *>,
    val advancedSettingsEnabled: Boolean,
    val settingsFlagState: MutableState<*>,
    val voiceLauncher: ManagedActivityResultLauncher<*, *>,
    val voiceModelState: MutableState<*>,
    val inboxSession: InboxViewModel,
    val inboxState: State<InboxUiState>,
    val searchSource: SearchSource,
    val searchState: State<SearchState>,
    val scheduleStore: app.schedule.TtsStateHolder,
    val scheduleListState: MutableState<*>,
    val scheduleFilterState: MutableState<*>,
    val scheduleDetailState: MutableState<*>,
    val workspaceLauncher: ManagedActivityResultLauncher<*, *>,
    val workspaceSelectionState: MutableState<*>
) : (NavGraphBuilder) -> Unit {
    // Runs once per builder and returns nothing. Each call gets a fresh content object, but all of
    // them hold the same navController and shared states such as usageState and sessionState.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(builder: NavGraphBuilder) {
        route(builder, "usage", null, composableLambdaInstance(-1473330100, true, app.adb.discovery.UsageRouteContent(application, usageState, navController, sessionState)))
        // onboarding, settings-legal and settings-legal-document all use SimpleRouteContent with
        // the same navController and differ only in the trailing integer 0, 1 or 2.
        route(builder, "onboarding", null, composableLambdaInstance(-611372989, true, SimpleRouteContent(navController, 0)))
        // SetupOrInboxRouteContent takes a different argument list here than for inbox below; only
        // this form gets onCompleteOnboarding and setupState.
        route(builder, "android-setup", null, composableLambdaInstance(-1198835260, true, SetupOrInboxRouteContent(application, context, repository, claudeCodeManager, navController, onCompleteOnboarding, setupState)))
        // chat takes the widest set of inputs, including drawerHost, coroutineScope and
        // drawerState, which schedules and the settings ScopeLaunchCallback reuse, so all three
        // work on the same drawer objects.
        route(builder, "chat", null, composableLambdaInstance(-1786297531, true, ChatRouteContent(usageState, application, settingsStore, label, workspaceKey, repository, pinnedState, resumeState, navController, chatUi, chatCallback, chatLauncher, claudeCodeManager, onChatAction, drawerHost, coroutineScope, drawerState, chatItems, chatInputState, context, workingDirectory, chatScope, chatAttachmentsState, sessionState, chatModelState, chatAgentState, setupState, voiceSettingsState, chatSearchState, chatScrollState, projectSettingsState, chatPermissionState, chatToolState, chatErrorState, chatQueueState, workspaceState, chatSnapshotState, chatPromptState, chatHistoryState)))
        // settingsNavState feeds both settingsNavCallback and settingsLauncherCallback, and
        // advancedSettingsCallback is handed to both the settings and settings-voice routes.
        val settingsNavCallback = StateCallback(settingsNavState, 0)
        val settingsLauncherCallback = G2.LauncherCallback(settingsLauncher as ActivityResultLauncher<String>, 15, settingsNavState as MutableState<Boolean>)
        val closeDrawerCallback = ScopeLaunchCallback(drawerHost, coroutineScope, drawerState, 0)
        val advancedSettingsCallback = FlagCallback(1, advancedSettingsEnabled)
        val voiceSettingsSource = app.chat.StateFlowSource(voiceSettingsState, 3)
        // resumeState is wrapped twice: with 4 for settings-voice and with 6 as openCodeSource for
        // the OpenCode and system-prompt pages, giving separate wrappers over one state.
        val resumeSource = app.chat.StateFlowSource(resumeState, 4)
        val settingsFlagSetter = app.settings2.FlagSetter(settingsFlagState, 9)
        val projectSettingsSource = app.chat.StateFlowSource(projectSettingsState, 5)
        // Both are fetched from the application once, before any settings route is built, and each
        // instance is shared by every route that takes it.
        val projectSettingsStore = application.projectSettingsStore()
        val serverManager = application.serverManager()
        val contextCallback = app.chat.ContextCallback(context, 2)
        val openCodeSource = app.chat.StateFlowSource(resumeState, 6)
        // Twelve arguments: nine method references bound to claudeCodeManager and three wrapper
        // objects around it, one of which also holds pinnedState, so the system-prompt screen
        // reaches the manager only through these.
        val claudeCodeActions = app.runtime.actions.ClaudeCodeActions(
            claudeCodeManager::installClaudeCode,
            claudeCodeManager::updateClaudeCode,
            WorkspaceStateCallback(claudeCodeManager, pinnedState, 0),
            claudeCodeManager::beginClaudeSignIn,
            claudeCodeManager::submitClaudeSignInCode,
            claudeCodeManager::cancelClaudeSignIn,
            claudeCodeManager::signOutClaude,
            WorkspaceCallback(claudeCodeManager, 0),
            app.chat.ui.WorkspaceAction(4, claudeCodeManager),
            claudeCodeManager::deleteClaudeSystemPromptPreset,
            claudeCodeManager::refreshClaudeCode,
            claudeCodeManager::uninstallClaudeCode
        )
        // Pairs voiceLauncher with voiceModelState; only settings-voice receives it.
        val voiceModelDownloader = ModelDownloader(voiceLauncher as ActivityResultLauncher<String>, 3, voiceModelState)
        route(builder, "settings", null, composableLambdaInstance(-1283216094, true, app.runtime.actions.SettingsRouteContent(repository, context, advancedSettingsCallback, settingsNavCallback, projectSettingsSource, projectSettingsStore, settingsLauncherCallback, appVersion, closeDrawerCallback, onOpenAssistantSettings, navController, settingsFlagSetter)))
        // SettingsPageContent is built three ways: context with 1 for account, repository with 2
        // for model visibility, serverManager with 0 for server info.
        route(builder, "settings-account", null, composableLambdaInstance(1009689611, true, app.runtime.actions.SettingsPageContent(context, navController, 1)))
        route(builder, "settings-voice", null, composableLambdaInstance(1002309290, true, ScheduleAndVoiceRouteContent(repository, context, voiceSettingsSource, resumeSource, contextCallback, voiceModelDownloader, advancedSettingsCallback, onOpenAssistantSettings, navController)))
        route(builder, "settings-agent-opencode", null, composableLambdaInstance(994928969, true, app.runtime.actions.ScreenRouteContent(context, navController, openCodeSource)))
        route(builder, "settings-model-visibility", null, composableLambdaInstance(987548648, true, app.runtime.actions.SettingsPageContent(repository, navController, 2)))
        // ScreenRouteContent appears with several argument shapes across routes; where a trailing
        // integer is given it is 0, 2, 3, 5 or 6, and each route gets its own instance.
        // ScreenContent kind 2 (the agent page) reads its second argument as an AgentPickerRoute,
        // which claudeCodeActions provides.
        route(builder, "settings-system-prompt", null, composableLambdaInstance(980168327, true, app.runtime.actions.ScreenRouteContent(openCodeSource, claudeCodeActions.pickerRoute(application.settingsRepository, { claudeCodeManager.claudeCode }) { navController.popBackStack() }, navController, 2)))
        // agent-instructions and project-actions share projectSettingsSource and
        // projectSettingsStore and differ only in 0 versus 1, so both pages work on the same store
        // instance.
        route(builder, "settings-agent-instructions", null, composableLambdaInstance(972788006, true, app.runtime.actions.ProjectSettingsRouteContent(projectSettingsSource, projectSettingsStore, navController, 0)))
        route(builder, "settings-project-actions", null, composableLambdaInstance(965407685, true, app.runtime.actions.ProjectSettingsRouteContent(projectSettingsSource, projectSettingsStore, navController, 1)))
        route(builder, "settings-github", null, composableLambdaInstance(958027364, true, app.runtime.actions.ScreenRouteContent(repository, context, navController, 3)))
        route(builder, "settings-mcp", null, composableLambdaInstance(950647043, true, app.runtime.actions.ScreenRouteContent(serverManager, context, navController, 0)))
        route(builder, "settings-server-info", null, composableLambdaInstance(549676183, true, app.runtime.actions.SettingsPageContent(serverManager, navController, 0)))
        route(builder, "settings-legal", null, composableLambdaInstance(542295862, true, SimpleRouteContent(navController, 1)))
        route(builder, "settings-legal-document/{docId}", null, composableLambdaInstance(534915541, true, SimpleRouteContent(navController, 2)))
        route(builder, "inbox", null, composableLambdaInstance(1921207494, true, SetupOrInboxRouteContent(context, usageState, application, navController, inboxSession, inboxState, sessionState)))
        route(builder, "search", null, composableLambdaInstance(1333745223, true, SearchRouteContent(application, searchSource, usageState, navController, searchState, sessionState)))
        route(builder, "archive", null, composableLambdaInstance(746282952, true, app.chat.ArchiveOrWorkspacesRouteContent(application, context, usageState, navController, sessionState, settingsStore.onSessionCreated)))
        route(builder, "schedules", null, composableLambdaInstance(158820681, true, SchedulesRouteContent(application, drawerHost, coroutineScope, drawerState, navController, scheduleStore, context, scheduleListState, scheduleFilterState, voiceSettingsState)))
        // The two schedule routes are the only ones given a non-null argument list: the scheduleId
        // argument, set up by RouteArgumentSpec(27) or (28).
        val scheduleDetailArguments = listOf(navArgument("scheduleId") { RouteArgumentSpec(27).invoke(this) })
        // schedules, schedule-detail and schedule-edit all take scheduleStore and
        // scheduleListState, so the three screens share those holders; detail also shares
        // scheduleFilterState with the list.
        route(builder, "schedule-detail/{scheduleId}", scheduleDetailArguments, composableLambdaInstance(-428641590, true, ScheduleAndVoiceRouteContent(navController, scheduleDetailState, scheduleStore, context, usageState, application, scheduleListState, scheduleFilterState, sessionState)))
        val scheduleEditArguments = listOf(navArgument("scheduleId") { RouteArgumentSpec(28).invoke(this) })
        // scheduleId is written as a query parameter in this route string, whereas schedule-detail
        // puts it in the path.
        route(builder, "schedule-edit?scheduleId={scheduleId}", scheduleEditArguments, composableLambdaInstance(-1016103861, true, ScheduleEditRouteContent(application.settingsRepository, scheduleStore, navController, scheduleListState, voiceSettingsState, setupState, resumeState, usageState)))
        // Uses 1 where settingsNavCallback used 0; this one instance goes to both workspace-detail
        // and code-viewer.
        val workspaceCallback = StateCallback(workspaceState, 1)
        // workspaceMapper (also the connections page's), workspaceLauncherCallback and
        // workspaceSelectionSetter are used only by workspaces, and usageSource only by workspace-detail.
        val workspaceMapper = app.adb.discovery.WorkspaceStateMapper(workspaceState, 11)
        val usageSource = app.chat.StateFlowSource(usageState, 2)
        val workspaceLauncherCallback = app.chat.LauncherCallback(workspaceLauncher, 3)
        val workspaceSelectionSetter = app.adb.discovery.StateSetter(workspaceSelectionState, 28)
        route(builder, "remote-connection", null, composableLambdaInstance(-1828655070, true, app.runtime.actions.ScreenRouteContent(claudeCodeManager, navController, onCompleteOnboarding)))
        // ArchiveOrWorkspacesRouteContent here takes claudeCodeManager and the three workspace
        // helpers, a different argument list from the archive route.
        route(builder, "workspaces", null, composableLambdaInstance(1491820939, true, app.chat.ArchiveOrWorkspacesRouteContent(claudeCodeManager, workspaceMapper, navController, workspaceLauncherCallback, workspaceSelectionSetter)))
        // The connections page (the drawer's way in beside its runtime chips) opens workspace folders as workspaces does.
        route(builder, "connections", null, composableLambdaInstance(1491820940, true, ConnectionsRouteContent(claudeCodeManager, navController, workspaceMapper, workspaceSelectionState)))
        route(builder, "local-runtime-management", null, composableLambdaInstance(1937358250, true, app.runtime.actions.ScreenRouteContent(application, claudeCodeManager, navController, 5)))
        route(builder, "workspace-detail", null, composableLambdaInstance(-1912071735, true, app.runtime.actions.ScreenRouteContent(workspaceCallback, usageSource, navController, 6)))
        // terminal and guest-browser both use ToolRouteContent with application and navController,
        // told apart only by 0 and 1; their route strings carry directory and command, or url, as
        // query placeholders.
        route(builder, "terminal?directory={directory}&command={command}", null, composableLambdaInstance(-1466534424, true, app.runtime.actions.ToolRouteContent(application, navController, 0)))
        route(builder, "guest-browser?url={url}", null, composableLambdaInstance(-1020997113, true, app.runtime.actions.ToolRouteContent(application, navController, 1)))
        // The route string has three path placeholders, runtimeId, workspacePath and filePath, and
        // the content reuses workspaceCallback from workspace-detail.
        route(builder, "code-viewer/{runtimeId}/{workspacePath}/{filePath}", null, composableLambdaInstance(-575459802, true, app.runtime.actions.ScreenRouteContent(navController, workspaceCallback, application)))
    }
}

/**
 * navigation-compose's composable(route, arguments, content): the route's content (a composable
 * lambda over the animated scope and the back stack entry) runs with the route's composer.
 */
private fun route(builder: NavGraphBuilder, route: String, arguments: List<NamedNavArgument>?, content: ComposableLambda) =
    builder.composable(route, arguments ?: emptyList()) { entry -> content.invoke(this, entry, currentComposer, 0) }
