/*
 * The drawer's archive and delete of a session: each session id runs once at a time
 * (PendingIdTracker); the confirmation snackbar asks first (confirmDialog), then the session is
 * archived or deleted on every runtime (launchAllProbes) and the drawer waits until the reloaded
 * session list no longer holds it (hasSession). When no runtime did it, onFailed hears
 * R.string.drawer_action_failed; an error is passed on with its message.
 */
package app.ui2

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import app.runtime.AgentRuntime
import app.sync.SessionItem
import com.dalvaro.andcode.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("UNCHECKED_CAST")
fun drawerSessionTracker(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    runtimes: () -> List<AgentRuntime>,
    sessions: StateFlow<List<SessionItem>>,
    refresh: () -> Unit,
    onFailed: (String) -> Unit,
): PendingIdTracker = PendingIdTracker(
    scope,
    { id, event ->
        if (!confirmDialog(event, snackbar, context)) {
            true
        } else {
            val results = launchAllProbes(scope, runtimes(), event, id) as List<Result<Boolean>>
            val done = results.any { it.getOrDefault(false) }
            if (done) {
                refresh()
                withTimeoutOrNull(LIST_WAIT_MILLIS) { awaitSessionGone(sessions, id) }
            }
            done
        }
    },
    { _, _ -> onFailed(context.getString(R.string.drawer_action_failed)) },
    { _, _, error -> onFailed(error.message ?: error.toString()) },
)

private const val LIST_WAIT_MILLIS = 30_000L
