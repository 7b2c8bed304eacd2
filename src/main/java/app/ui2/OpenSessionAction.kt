/*
 * Opens a requested session: it consumes the request, looks the session up in the synced list,
 * switches runtime when needed, selects the session, stores its id and title, and navigates to the
 * chat route. A null request returns before onDone, so nothing is consumed.
 */
package app.ui2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import app.agent.runtimeId
import app.assistant.Assistant
import app.screens.ScreenCallbacks
import com.dalvaro.andcode.AndCodeApplication

suspend fun openSessionAction(
    it: SessionRequest?,
    onDone: () -> Unit,
    app: AndCodeApplication,
    router: NavHostController,
    selectedSession: State<Assistant?>,
    titleState: MutableState<Pair<String, String>?>,
) {
    if (it == null) {
        return
    }
    onDone()
    val sessionId = it.sessionId
    val item = app.syncManager().sessionList.sessions.value.firstOrNull { entry ->
        entry.session.id == sessionId
    }
    // An explicit runtime wins over the one the session was last seen on.
    val runtimeId = it.runtimeId ?: item?.runtimeId
    if (runtimeId != null) {
        // Switches when the runtime differs from the selected assistant's, when no assistant is
        // selected, and always for local-android.
        if (runtimeId != selectedSession.value?.runtimeId() || runtimeId == "local-android") {
            app.switchRuntime(runtimeId)
        }
    }
    app.sessionSelection().select(sessionId)
    // A missing or blank title falls back to the id, e.g. session abc with title "  " yields the
    // pair (abc, abc).
    val title = item?.session?.title?.takeIf { text -> text.isNotBlank() } ?: sessionId
    titleState.value = Pair(sessionId, title)
    router.navigate("chat", ScreenCallbacks(19))
}
