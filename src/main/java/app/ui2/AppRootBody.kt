/*
 * The drawer's body, which AppRootContent puts in the drawer sheet with the same twenty-one values
 * in the same order. It turns the sessions of every runtime into drawer rows (pinned ones, the
 * ones that run, those not yet read, and their pull requests) and wires DrawerContent: opening a
 * session (switching to its runtime first) records it as the session to open and shows the chat;
 * the app's places close the drawer and navigate (single top); a runtime picked among the chips
 * (every runtime of the app) becomes the selected one (onRegistrySelect); archive and delete of one session
 * go through the tracker with its confirmation snackbar, a bulk delete (confirmed by its dialog)
 * deletes at once (the snackbars show in the drawer); rename and fork go to the session's runtime and reload the list (refresh,
 * by default runtimeSessionRefLoader into pendingState).
 * Pins and the collapsed sections are kept in the preferences (keys drawer_pinned,
 * drawer_collapsed).
 */
package app.ui2

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarHost
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.navigation.NavHostController
import app.chat.ChatSessionViewModel
import app.agents.SignedInStatus
import app.settings2.DrawerContent
import app.settings2.onRegistrySelect
import app.sync.SessionItem
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
class AppRootBody @JvmOverloads constructor(
    val navState: DrawerState,
    val tabs: List<*>,
    val repository: CoroutineScope,
    val dialogHost: ChatSessionViewModel,
    val navigator: NavHostController,
    /** The sessions of every runtime. */
    val pendingState: State<List<SessionItem>>,
    val application: AndCodeApplication,
    /** The runtimes to pick from (agentController.runtimes). */
    val entries: ArrayList<*>,
    val screenState: PendingIdTracker,
    val scope: CoroutineScope,
    val context: Context,
    /** The project the drawer is narrowed to, if any. */
    val selectedState: MutableState<String?>,
    /** The id of the selected runtime. */
    val url: String,
    /** Whether the session list is loading. */
    val loadingState: State<Boolean>,
    /** Why the selected runtime is not reachable, or null. */
    val errorState: State<String?>,
    /** The pinned sessions' ids. */
    val enabledState: State<Set<String>>,
    /** The ids of the sessions that run. */
    val contentState: State<Set<String>>,
    /** The keys of the collapsed sections. */
    val footerState: MutableState<Set<String>>,
    /** The session to open (id, title), which the chat route opens. */
    val headerState: MutableState<Pair<String, String>?>,
    val bindings: SnackbarHostState,
    /** The ids of the sessions with answers not yet read. */
    val prefsState: MutableState<Set<String>>,
    /** Reads the session list again: by default the sessions of every runtime into pendingState. */
    val refresh: () -> Unit = {
        scope.launch {
            val sessions = runtimeSessionRefLoader(application)()
            (pendingState as? MutableState<List<SessionItem>>)?.value = sessions
        }
    },
) : Function3<ColumnScope, Composer, Int, Unit> {
    /** The body as a composable lambda (a ComposableLambda once compiled); invoke hands it the sheet's composer. */
    private val content: @Composable (ColumnScope) -> Unit = { Body() }

    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(columnScope, composer, changed)
    }

    private fun runtimeOf(id: String) = pendingState.value.firstOrNull { it.session.id == id }
        ?.let { application.agentController.maybeRuntime(it.runtimeId) }

    private fun closeAndNavigate(route: String) {
        repository.launch { navState.close() }
        navigator.navigate(route) { launchSingleTop = true }
    }

    @Suppress("UNCHECKED_CAST")
    private fun pins(): MutableState<Set<String>>? = enabledState as? MutableState<Set<String>>

    @Composable
    private fun Body() {
        val current = dialogHost.state.collectAsState().value.activeSessionId
        val selectedRuntime = application.agentController.activeRuntime.collectAsState()
        // The drawer's list is the app's session store, where the sessions it opens are looked up.
        LaunchedEffect(pendingState.value) { application.appContainer().sessionStore.sessions.value = pendingState.value }
        val pinned = enabledState.value
        val pullRequests = application.pullRequestStatusRepository.combinedStatuses.collectAsState().value
        val rows = pendingState.value.filter { it.session.parentId == null }.map { item ->
            val session = item.session
            DrawerRecentSession(
                id = session.id,
                title = session.title.ifBlank { session.id },
                relativeTime = android.text.format.DateUtils.getRelativeTimeSpanString(session.time.updated ?: session.time.created).toString(),
                directory = session.directory,
                isActive = session.id in contentState.value,
                hasUnread = session.id in prefsState.value,
                status = null,
                runtimeId = item.runtimeId,
                agent = item.agent,
                pullRequest = pullRequests[session.id]?.firstOrNull(),
                isPinned = session.id in pinned,
            )
        }
        val prefs = application.settings.prefs
        // The confirmation snackbars show in the drawer, above its list.
        Box {
        DrawerContent(
            recentSessions = rows.filter { selectedState.value == null || app.settings2.projectPath(it.directory) == selectedState.value },
            workspaces = tabs,
            selectedProject = selectedState.value,
            onNewChat = {
                dialogHost.resetSession()
                closeAndNavigate("chat")
            },
            onSelectProject = { selectedState.value = if (selectedState.value == it) null else it },
            onOpenSession = { id, _, runtimeId ->
                prefsState.value = prefsState.value - id
                scope.launch {
                    openSessionAction(SessionRequest(id, runtimeId), { repository.launch { navState.close() } }, application, navigator,
                        selectedRuntime, headerState)
                }
            },
            onNavigate = { closeAndNavigate(it) },
            connections = entries,
            activeConnectionId = url,
            onSelectConnection = {
                val local = if (application.localRuntime.state.value.status is app.runtime.model.RuntimeRunning) SignedInStatus.Ready else SignedInStatus.Checking
                onRegistrySelect(it, application.agentController, application.syncController, application.settings, local)
            },
            onDeleteSession = { screenState.submit(it, WakeEvent.DELETE) },
            onTogglePinned = { id ->
                val next = if (id in pinned) pinned - id else pinned + id
                pins()?.value = next
                prefs.edit().putStringSet("drawer_pinned", next).apply()
            },
            onRenameSession = { id, _, title ->
                scope.launch {
                    val result = runCatching { runtimeOf(id)?.updateSession(id, title) }
                    refresh()
                    result.exceptionOrNull()?.let { bindings.showSnackbar(it.message ?: context.getString(R.string.drawer_action_failed)) }
                }
            },
            onDeleteSessions = { ids ->
                scope.launch {
                    val failed = ids.count { id -> runCatching { runtimeOf(id)?.deleteSession(id) }.getOrNull() != true }
                    refresh()
                    if (failed > 0) bindings.showSnackbar(context.getString(R.string.drawer_action_failed))
                }
            },
            onArchiveSession = { screenState.submit(it, WakeEvent.ARCHIVE) },
            onMoveSession = { _, _ -> },
            collapsedSections = footerState.value,
            onToggleSection = { key ->
                val next = footerState.value.let { if (key in it) it - key else it + key }
                footerState.value = next
                prefs.edit().putStringSet("drawer_collapsed", next).apply()
            },
            currentSessionId = current,
            onForkSession = { id ->
                scope.launch {
                    val fork = runCatching { runtimeOf(id)?.forkSession(id, null) }.getOrNull()
                    refresh()
                    if (fork != null) {
                        headerState.value = fork.id to fork.title
                        repository.launch { closeAndNavigate("chat") }
                    }
                }
            },
            runningCount = contentState.value.size,
            unreadCount = prefsState.value.size,
            isConnected = errorState.value == null,
            isBusy = loadingState.value,
            onOpenSettings = { closeAndNavigate("settings") },
            isOpen = navState.currentValue == DrawerValue.Open,
        )
        SnackbarHost(bindings, Modifier.align(Alignment.BottomCenter))
        }
    }
}
