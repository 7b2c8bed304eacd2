/*
 * Builds the app's route table as a function object. The constructor captures every controller,
 * state holder, launcher and callback the screens need. invoke receives a builder and passes each
 * route string, with a content object built from those captured values, to v0.c_2.j on that
 * builder. Everything runs top to bottom in one pass, so calls follow statement order: setup and
 * chat, the settings pages, inbox, search and archive, schedules, then workspace and tool screens.
 * Helper callbacks and sources are made inside invoke just before the first route that needs them,
 * and one instance goes to every route that takes it.
 */
package app.ui2

import android.content.Context
import com.dalvaro.andcode.AndCodeApplication
import app.chat.ChatSessionViewModel
import app.settings2.ProviderSettingsViewModel
import app.adb.discovery.WorkspaceViewModel
import app.runtime.ModelDownloader
import app.runtime.RouteArgumentSpec
import java.io.File

// Registers every app destination on the navigation graph builder.
class AppNavGraph(
    val navController: F1.I_2,
    val repository: ProviderSettingsViewModel,
    val appVersion: String,
    val onOpenAssistantSettings: () -> Unit,
    val application: AndCodeApplication,
    val context: Context,
    val claudeCodeManager: WorkspaceViewModel,
    val onCompleteOnboarding: () -> Unit,
    val usageState: S.Y_2,
    val sessionState: S.Y_2,
    val setupState: S.Y_2,
    val settingsStore: ChatSessionViewModel,
    val label: String,
    val workspaceKey: String,
    val pinnedState: S.Y_2,
    val resumeState: S.Y_2,
    val chatUi: Z2.ChatUiController,
    val chatCallback: (Any?) -> Unit,
    val chatLauncher: d.h_2,
    val onChatAction: () -> Unit,
    val drawerHost: E0.h1,
    val coroutineScope: X3.C_2,
    val drawerState: P.Y1_2,
    val chatItems: List<*>,
    val chatInputState: S.Y_2,
    val workingDirectory: File,
    val chatScope: X3.C_2,
    val chatAttachmentsState: S.Y_2,
    val chatModelState: S.Y_2,
    val chatAgentState: S.Y_2,
    val voiceSettingsState: S.Y_2,
    val chatSearchState: S.Y_2,
    val chatScrollState: S.Y_2,
    val projectSettingsState: S.Y_2,
    val chatPermissionState: S.Y_2,
    val chatToolState: S.Y_2,
    val chatErrorState: S.Y_2,
    val chatQueueState: S.Y_2,
    val workspaceState: S.Y_2,
    val chatSnapshotState: S.d0_2,
    val chatPromptState: S.Y_2,
    val chatHistoryState: S.Y_2,
    val settingsNavState: S.Y_2,
    val settingsLauncher: d.h_2,
    val advancedSettingsEnabled: Boolean,
    val settingsFlagState: S.Y_2,
    val voiceLauncher: d.h_2,
    val voiceModelState: S.Y_2,
    val inboxSession: app.opencode.session.ChatSession,
    val inboxState: S.Y_2,
    val searchSource: SearchSource,
    val searchState: S.Y_2,
    val scheduleStore: app.schedule.TtsStateHolder,
    val scheduleListState: S.Y_2,
    val scheduleFilterState: S.Y_2,
    val scheduleDetailState: S.Y_2,
    val workspaceLauncher: d.h_2,
    val workspaceSelectionState: S.Y_2
) : (F1.G_2) -> Unit {
    // Runs once per builder and returns nothing. Each call gets a fresh content object, but all of
    // them hold the same navController and shared states such as usageState and sessionState.
    override fun invoke(builder: F1.G_2) {
        v0.c_2.j(builder, "usage", null, a0.b_2(-1473330100, app.adb.discovery.UsageRouteContent(application, usageState, navController, sessionState), true), 254)
        // onboarding, settings-legal and settings-legal-document all use SimpleRouteContent with
        // the same navController and differ only in the trailing integer 0, 1 or 2.
        v0.c_2.j(builder, "onboarding", null, a0.b_2(-611372989, SimpleRouteContent(navController, 0), true), 254)
        // SetupOrInboxRouteContent takes a different argument list here than for inbox below; only
        // this form gets onCompleteOnboarding and setupState.
        v0.c_2.j(builder, "android-setup", null, a0.b_2(-1198835260, SetupOrInboxRouteContent(application, context, repository, claudeCodeManager, navController, onCompleteOnboarding, setupState), true), 254)
        // chat takes the widest set of inputs, including drawerHost, coroutineScope and
        // drawerState, which schedules and the settings ScopeLaunchCallback reuse, so all three
        // work on the same drawer objects.
        v0.c_2.j(builder, "chat", null, a0.b_2(-1786297531, ChatRouteContent(usageState, application, settingsStore, label, workspaceKey, repository, pinnedState, resumeState, navController, chatUi, chatCallback, chatLauncher, claudeCodeManager, onChatAction, drawerHost, coroutineScope, drawerState, chatItems, chatInputState, context, workingDirectory, chatScope, chatAttachmentsState, sessionState, chatModelState, chatAgentState, setupState, voiceSettingsState, chatSearchState, chatScrollState, projectSettingsState, chatPermissionState, chatToolState, chatErrorState, chatQueueState, workspaceState, chatSnapshotState, chatPromptState, chatHistoryState), true), 254)
        // settingsNavState feeds both settingsNavCallback and settingsLauncherCallback, and
        // advancedSettingsCallback is handed to both the settings and settings-voice routes.
        val settingsNavCallback = StateCallback(settingsNavState, 0)
        val settingsLauncherCallback = G2.LauncherCallback(settingsLauncher, 15, settingsNavState)
        val closeDrawerCallback = ScopeLaunchCallback(drawerHost, coroutineScope, drawerState, 0)
        val advancedSettingsCallback = FlagCallback(1, advancedSettingsEnabled)
        val voiceSettingsSource = app.chat.StateFlowSource(voiceSettingsState, 3)
        // resumeState is wrapped twice: with 4 for settings-voice and with 6 as openCodeSource for
        // the OpenCode and system-prompt pages, giving separate wrappers over one state.
        val resumeSource = app.chat.StateFlowSource(resumeState, 4)
        val settingsFlagSetter = app.adb.discovery.StateSetter(settingsFlagState, 29)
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
        val voiceModelDownloader = ModelDownloader(voiceLauncher, 3, voiceModelState)
        v0.c_2.j(builder, "settings", null, a0.b_2(-1283216094, app.runtime.actions.SettingsRouteContent(repository, context, advancedSettingsCallback, settingsNavCallback, projectSettingsSource, projectSettingsStore, settingsLauncherCallback, appVersion, closeDrawerCallback, onOpenAssistantSettings, navController, settingsFlagSetter), true), 254)
        // SettingsPageContent is built three ways: context with 1 for account, repository with 2
        // for model visibility, serverManager with 0 for server info.
        v0.c_2.j(builder, "settings-account", null, a0.b_2(1009689611, app.runtime.actions.SettingsPageContent(context, navController, 1), true), 254)
        v0.c_2.j(builder, "settings-voice", null, a0.b_2(1002309290, ScheduleAndVoiceRouteContent(repository, context, voiceSettingsSource, resumeSource, contextCallback, voiceModelDownloader, advancedSettingsCallback, onOpenAssistantSettings, navController), true), 254)
        v0.c_2.j(builder, "settings-agent-opencode", null, a0.b_2(994928969, app.runtime.actions.ScreenRouteContent(context, navController, openCodeSource), true), 254)
        v0.c_2.j(builder, "settings-model-visibility", null, a0.b_2(987548648, app.runtime.actions.SettingsPageContent(repository, navController, 2), true), 254)
        // ScreenRouteContent appears with several argument shapes across routes; where a trailing
        // integer is given it is 0, 2, 3, 5 or 6, and each route gets its own instance.
        v0.c_2.j(builder, "settings-system-prompt", null, a0.b_2(980168327, app.runtime.actions.ScreenRouteContent(openCodeSource, claudeCodeActions, navController, 2), true), 254)
        // agent-instructions and project-actions share projectSettingsSource and
        // projectSettingsStore and differ only in 0 versus 1, so both pages work on the same store
        // instance.
        v0.c_2.j(builder, "settings-agent-instructions", null, a0.b_2(972788006, app.runtime.actions.ProjectSettingsRouteContent(projectSettingsSource, projectSettingsStore, navController, 0), true), 254)
        v0.c_2.j(builder, "settings-project-actions", null, a0.b_2(965407685, app.runtime.actions.ProjectSettingsRouteContent(projectSettingsSource, projectSettingsStore, navController, 1), true), 254)
        v0.c_2.j(builder, "settings-github", null, a0.b_2(958027364, app.runtime.actions.ScreenRouteContent(repository, context, navController, 3), true), 254)
        v0.c_2.j(builder, "settings-mcp", null, a0.b_2(950647043, app.runtime.actions.ScreenRouteContent(serverManager, context, navController, 0), true), 254)
        v0.c_2.j(builder, "settings-server-info", null, a0.b_2(549676183, app.runtime.actions.SettingsPageContent(serverManager, navController, 0), true), 254)
        v0.c_2.j(builder, "settings-legal", null, a0.b_2(542295862, SimpleRouteContent(navController, 1), true), 254)
        v0.c_2.j(builder, "settings-legal-document/{docId}", null, a0.b_2(534915541, SimpleRouteContent(navController, 2), true), 254)
        v0.c_2.j(builder, "inbox", null, a0.b_2(1921207494, SetupOrInboxRouteContent(context, usageState, application, navController, inboxSession, inboxState, sessionState), true), 254)
        v0.c_2.j(builder, "search", null, a0.b_2(1333745223, SearchRouteContent(application, searchSource, usageState, navController, searchState, sessionState), true), 254)
        v0.c_2.j(builder, "archive", null, a0.b_2(746282952, app.chat.ArchiveOrWorkspacesRouteContent(application, context, usageState, navController, sessionState), true), 254)
        v0.c_2.j(builder, "schedules", null, a0.b_2(158820681, SchedulesRouteContent(application, drawerHost, coroutineScope, drawerState, navController, scheduleStore, context, scheduleListState, scheduleFilterState, voiceSettingsState), true), 254)
        // The two schedule routes are the only ones given a non-null argument list, built from
        // RouteArgumentSpec(27) or (28) through a.a_2.G and app.settings2.S0_2.o; they also pass
        // 252 where every other call passes 254.
        val scheduleDetailArguments = app.settings2.S0_2.o(a.a_2.G(RouteArgumentSpec(27)))
        // schedules, schedule-detail and schedule-edit all take scheduleStore and
        // scheduleListState, so the three screens share those holders; detail also shares
        // scheduleFilterState with the list.
        v0.c_2.j(builder, "schedule-detail/{scheduleId}", scheduleDetailArguments, a0.b_2(-428641590, ScheduleAndVoiceRouteContent(navController, scheduleDetailState, scheduleStore, context, usageState, application, scheduleListState, scheduleFilterState, sessionState), true), 252)
        val scheduleEditArguments = app.settings2.S0_2.o(a.a_2.G(RouteArgumentSpec(28)))
        // scheduleId is written as a query parameter in this route string, whereas schedule-detail
        // puts it in the path.
        v0.c_2.j(builder, "schedule-edit?scheduleId={scheduleId}", scheduleEditArguments, a0.b_2(-1016103861, ScheduleEditRouteContent(repository, scheduleStore, navController, scheduleListState, voiceSettingsState, setupState, resumeState, usageState), true), 252)
        // Uses 1 where settingsNavCallback used 0; this one instance goes to both workspace-detail
        // and code-viewer.
        val workspaceCallback = StateCallback(workspaceState, 1)
        // workspaceMapper, workspaceLauncherCallback and workspaceSelectionSetter are used only by
        // workspaces, and usageSource only by workspace-detail.
        val workspaceMapper = app.adb.discovery.WorkspaceStateMapper(workspaceState, 11)
        val usageSource = app.chat.StateFlowSource(usageState, 2)
        val workspaceLauncherCallback = app.chat.LauncherCallback(workspaceLauncher, 3)
        val workspaceSelectionSetter = app.adb.discovery.StateSetter(workspaceSelectionState, 28)
        v0.c_2.j(builder, "remote-connection", null, a0.b_2(-1828655070, app.runtime.actions.ScreenRouteContent(claudeCodeManager, navController, onCompleteOnboarding), true), 254)
        // ArchiveOrWorkspacesRouteContent here takes claudeCodeManager and the three workspace
        // helpers, a different argument list from the archive route.
        v0.c_2.j(builder, "workspaces", null, a0.b_2(1491820939, app.chat.ArchiveOrWorkspacesRouteContent(claudeCodeManager, workspaceMapper, navController, workspaceLauncherCallback, workspaceSelectionSetter), true), 254)
        v0.c_2.j(builder, "local-runtime-management", null, a0.b_2(1937358250, app.runtime.actions.ScreenRouteContent(application, claudeCodeManager, navController, 5), true), 254)
        v0.c_2.j(builder, "workspace-detail", null, a0.b_2(-1912071735, app.runtime.actions.ScreenRouteContent(workspaceCallback, usageSource, navController, 6), true), 254)
        // terminal and guest-browser both use ToolRouteContent with application and navController,
        // told apart only by 0 and 1; their route strings carry directory and command, or url, as
        // query placeholders.
        v0.c_2.j(builder, "terminal?directory={directory}&command={command}", null, a0.b_2(-1466534424, app.runtime.actions.ToolRouteContent(application, navController, 0), true), 254)
        v0.c_2.j(builder, "guest-browser?url={url}", null, a0.b_2(-1020997113, app.runtime.actions.ToolRouteContent(application, navController, 1), true), 254)
        // The route string has three path placeholders, runtimeId, workspacePath and filePath, and
        // the content reuses workspaceCallback from workspace-detail.
        v0.c_2.j(builder, "code-viewer/{runtimeId}/{workspacePath}/{filePath}", null, a0.b_2(-575459802, app.runtime.actions.ScreenRouteContent(navController, workspaceCallback, application), true), 254)
    }
}
