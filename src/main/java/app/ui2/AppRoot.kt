/*
 * The app's root UI, which MainActivity shows: the navigation drawer (AppRootContent) over the
 * app's screen (AppScreen, whose NavHost holds AppNavGraph's routes), with the objects and states
 * they share. The chat view model follows the selected runtime; the drawer lists the sessions of
 * every runtime, reloaded when the runtimes change and when a chat turn ends; a session chosen in
 * the drawer, the search or the inbox is opened in the chat. The start route is the chat, or
 * onboarding while no runtime is selected; finishing onboarding shows the chat.
 */
package app.ui2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.chat.ChatSessionViewModel
import app.inbox.InboxViewModel
import app.runtime.AgentRuntime
import app.search.SearchViewModel
import app.sync.CatalogRepository
import app.sync.SessionItem
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@Composable
fun AppRoot(application: AndCodeApplication) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val chatScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val runtime = application.agentController.activeRuntime.collectAsState().value
    val runtimes = application.agentController.runtimes.collectAsState().value
    val providerSettings = viewModel { application.newProviderSettingsViewModel() }
    val workspaces = viewModel { application.newWorkspaceViewModel() }
    val inbox = viewModel {
        InboxViewModel(application.agentController, application.syncService, application.getSharedPreferences("inbox", Context.MODE_PRIVATE))
    }
    val search = viewModel {
        SearchViewModel(CatalogRepository({ null }), { application.agentController.runtimes.value }, runtimeSessionRefLoader(application), "")
    }
    val startDestination = remember { if (runtime == null) "onboarding" else "chat" }
    val prefs = application.settings.prefs

    // The drawer's states.
    val sessions = remember { mutableStateOf<List<SessionItem>>(emptyList()) }
    val selectedProject = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val pinned = remember { mutableStateOf(prefs.getStringSet("drawer_pinned", null).orEmpty().toSet()) }
    val running = remember { mutableStateOf<Set<String>>(emptySet()) }
    val collapsed = remember { mutableStateOf(prefs.getStringSet("drawer_collapsed", null).orEmpty().toSet()) }
    val unread = remember { mutableStateOf<Set<String>>(emptySet()) }
    /** The session to open (id, title). */
    val open = remember { mutableStateOf<Any?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val refresh = {
        scope.launch {
            loading.value = true
            sessions.value = runtimeSessionRefLoader(application)()
            loading.value = false
        }
        Unit
    }
    val tracker = remember {
        drawerSessionTracker(scope, snackbar, application, { application.agentController.runtimes.value },
            snapshotFlow { sessions.value }.stateIn(scope, SharingStarted.Eagerly, sessions.value), refresh) { message ->
            scope.launch { snackbar.showSnackbar(message) }
        }
    }
    LaunchedEffect(runtimes) { refresh() }
    // The chat reads the session list again after each finished turn (a chat it started joins the drawer).
    val chat = remember(runtime) { chatViewModel(application, runtime, refresh) }
    DisposableEffect(chat) { onDispose { chat.viewModelScope.cancel() } }
    // The statuses of the chat's pull requests are fetched again every 30 s.
    LaunchedEffect(chat) { PollingLoop(chat).run() }
    val inboxChats = inbox.state.collectAsState().value.chats
    running.value = inboxChats.filter { it.busy }.map { it.sessionId }.toSet()
    unread.value = inboxChats.filter { it.unread }.map { it.sessionId }.toSet()

    // The states the routes share (AppNavGraph's names).
    // The selected runtime.
    val usageState = remember { mutableStateOf<Any?>(null) }
    usageState.value = runtime
    // The provider settings (the setup page's GitHub sign-in).
    val setupState = remember { mutableStateOf<Any?>(null) }
    setupState.value = providerSettings.uiState.collectAsState().value
    // The app settings also feed the settings and project pages.
    val projectSettingsState = remember { mutableStateOf<Any?>(null) }
    projectSettingsState.value = application.settingsRepository.settings.collectAsState().value
    // The selected runtime's catalog state (its providers for the voice page, its agents for the
    // OpenCode pages).
    val resumeState = remember { mutableStateOf<Any?>(null) }
    resumeState.value = application.syncController.sessionState.collectAsState().value
    val runtimesState = remember { mutableStateOf<Any?>(null) }
    runtimesState.value = runtimes
    val schedules = remember { mutableStateOf<Any?>(null) }
    schedules.value = application.scheduleRepository.schedules.collectAsState().value
    val executions = remember { mutableStateOf<Any?>(null) }
    executions.value = application.scheduleRepository.executions.collectAsState().value
    val inboxState = remember { mutableStateOf(inbox.state.value) }
    inboxState.value = inbox.state.collectAsState().value
    val searchState = remember { mutableStateOf(search.state.value) }
    searchState.value = search.state.collectAsState().value
    val chatInput = remember { mutableStateOf(TextFieldValue()) }
    val chatAttachments = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val modelPickerOpen = remember { mutableStateOf(false) }
    val agentPickerOpen = remember { mutableStateOf(false) }
    val workspaceSelection = remember { mutableStateOf<Any?>(null) }
    // The Claude Code system-prompt preset picked on the agent page (the graph's pinnedState).
    val pickedPreset = remember { mutableStateOf<Any?>(null) }
    // Whether notifications may be posted (the settings page's switch).
    val notificationsEnabled = remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // Whether the settings page's Sign out waits for its confirmation.
    val settingsFlag = remember { mutableStateOf(false) }
    // Whether the wake word waits for the microphone permission.
    val microphonePending = remember { mutableStateOf(false) }
    val other = remember { List(16) { mutableStateOf<Any?>(null) } }
    val snapshot = remember { mutableIntStateOf(0) }

    // A chat another place asks for (the inbox) becomes the session to open.
    val requested = application.chatSession.toOpen.collectAsState().value
    LaunchedEffect(requested) {
        if (requested != null) {
            open.value = requested
            application.chatSession.taken()
        }
    }
    // A session chosen elsewhere opens in the chat (SessionOpener), once the chat view model is the
    // selected runtime's (after a runtime switch the chat view model follows).
    LaunchedEffect(open.value, chat) {
        // (The inbox's leaving also writes this state, with false.)
        if (open.value !is Pair<*, *>) return@LaunchedEffect
        val ready = mutableStateOf(runtime?.takeIf { it == application.agentController.activeRuntime.value })
        @Suppress("UNCHECKED_CAST")
        SessionOpener(application, chat, open as MutableState<Pair<String, String>?>, ready).run()
    }
    // While the chat shows, its open session, once ready, is the app's selected session.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val chatState = chat.state.collectAsState()
    // While the chat has lost the selected runtime (until it answers again), the drawer says it is not connected.
    error.value = if (chatState.value.isConnectionLost) stringResource(R.string.chat_connection_lost) else null
    LaunchedEffect(route, chatState.value.activeSessionId, chatState.value.isSessionReady) {
        chatSessionSelectJob(route.orEmpty(), application, chatState)
    }
    // The chat's session is marked read in the inbox.
    val selectedSession = application.sessionSelection().selected.collectAsState().value
    LaunchedEffect(selectedSession, inboxChats) {
        inboxChats.firstOrNull { it.sessionId == selectedSession && it.unread }?.let { inbox.markRead(it) }
    }

    val chatLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationsEnabled.value = granted
    }
    // With the microphone the wake word the voice page turned on can listen.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (microphonePending.value && granted) providerSettings.setWakeWordEnabled(true)
        microphonePending.value = false
    }
    // A folder picked for a workspace is copied into the app's workspaces (the guest's /workspace) and selected.
    val workspaceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) scope.launch { workspaceSelection.value = "/workspace/" + importWorkspaceFromTree(context, uri).name }
    }
    // The selected workspace, imported or picked on the workspaces page, is one of the saved ones.
    LaunchedEffect(workspaceSelection.value) { (workspaceSelection.value as? String)?.let(workspaces::addServer) }
    // It is the folder the chat's next new session starts in.
    LaunchedEffect(workspaceSelection.value, chat) { (workspaceSelection.value as? String)?.let(chat::selectWorkspace) }
    val onOpenAssistantSettings = {
        context.startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    val onCompleteOnboarding = {
        navController.navigate("chat") { popUpTo("onboarding") { inclusive = true } }
    }
    val label = stringResource(R.string.drawer_new_chat)

    // The app's version, read once from the package manager (the settings page shows it).
    val appVersion = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" }
    val drawer = AppRootContent(drawerState, emptyList<String>(), scope, chat, navController, sessions, application,
        ArrayList(runtimes), tracker, scope, context, selectedProject,
        runtime?.id ?: "", loading, error, pinned, running, collapsed, open, snackbar, unread)
    ModalNavigationDrawer(drawerContent = { drawer.invoke(currentComposer, 0) }, drawerState = drawerState) {
        AppScreen(true, drawerState, navController, startDestination, application, usageState, context, open, providerSettings,
            workspaces, onOpenAssistantSettings, inbox, setupState, pickedPreset, appVersion, label, resumeState, chatInput,
            chatAttachments, modelPickerOpen, agentPickerOpen, runtimesState, chat, { _: Any? -> }, chatLauncher,
            onCompleteOnboarding, focusManager, scope, emptyList<Any>(), other[0], File(application.filesDir, "runtime/workspace"),
            chatScope, settingsLauncher, {}, false, voiceLauncher, other[1], search, application.scheduleRepository, projectSettingsState,
            other[3], null, other[4], workspaceLauncher, "", other[5], other[6], other[7], other[8], other[9], notificationsEnabled,
            settingsFlag, snapshot, microphonePending, inboxState, searchState, schedules, executions, other[13], workspaceSelection,
        ).invoke(currentComposer, 0)
    }
    // Confirmed, the LLMcode account signs out (as the account page's Sign out does).
    SignOutConfirmation(settingsFlag) { scope.launch { runCatching { application.authRepository.logout() } } }
}

/** The chat's view model for [runtime], as the app's chat view models are built. */
internal fun chatViewModel(application: AndCodeApplication, runtime: AgentRuntime?, onSessionsChanged: () -> Unit = {}): ChatSessionViewModel {
    val settings = application.settingsRepository
    return ChatSessionViewModel(
        runtime,
        null,
        onSessionCreated = onSessionsChanged,
        pullRequestStatusCache = application.pullRequestStatusRepository,
        monitorConnectionQuality = true,
        settingsRepository = settings,
        videoNotSupportedMessage = application.getString(R.string.chat_error_video_unsupported),
        workspaceAttachmentNoteTemplate = application.getString(R.string.chat_attachment_workspace_note),
        subagentDefaultTitle = application.getString(R.string.chat_subagent_title),
        onCodexFastModeChanged = settings::setCodexFastMode,
        codexFastMode = application.settings.codexFastMode(),
        initialSendBehavior = settings.settings.value.sendBehavior,
    )
}
