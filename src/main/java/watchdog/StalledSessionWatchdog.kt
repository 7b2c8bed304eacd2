/*
 * Watches the runs of the selected runtime's sessions: a run starts when the runtime reports the
 * session busy (its prompt accepted) and ends when the session is idle or failed; every event of
 * the session in between is progress. A run without progress for [stallAfterMillis] gets the
 * stalled-session notification ([notify], StalledSessionHandler kind 1: session id, workspace
 * label, StalledAssistant, runtime id) once; progress or the end of the run takes it away
 * ([cancel]). AppValueSupplier's last kind builds it; the application starts it.
 */
package watchdog

import android.os.SystemClock
import app.actions.StalledAssistant
import app.agent.AgentController
import app.sync.SyncService
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.sessionIdOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

class StalledSessionWatchdog(
    private val store: SyncService,
    private val notify: (Any?, Any?, Any?, Any?) -> Any,
    private val servers: AgentController,
    private val cancel: (String) -> Unit,
    private val stallAfterMillis: Long = 5 * 60_000L,
    private val checkEveryMillis: Long = 30_000L,
) {
    private class Run(var lastProgress: Long, var notified: Boolean = false)

    private val runs = HashMap<String, Run>()

    /** Follows the selected runtime's events and checks the runs every [checkEveryMillis] on the main thread. */
    fun start(scope: CoroutineScope): Job = scope.launch {
        launch {
            servers.activeRuntime.collectLatest { runtime ->
                endAll()
                // A stream that fails (a runtime not up yet, a dropped connection) is followed again a little later.
                runtime?.events()?.retryWhen { _, _ -> delay(5_000); true }?.collect { event -> onEvent(event) }
            }
        }
        launch(Dispatchers.Main) {
            while (true) {
                delay(checkEveryMillis)
                check()
            }
        }
    }

    private fun onEvent(event: OpenCodeEvent) {
        val sessionId = event.sessionIdOrNull() ?: return
        val ended = event is OpenCodeEvent.SessionIdle || event is OpenCodeEvent.SessionError ||
            (event is OpenCodeEvent.SessionStatusChanged && event.status == "idle")
        val wasNotified = synchronized(runs) {
            val run = runs[sessionId]
            when {
                ended -> runs.remove(sessionId)
                run != null -> run.lastProgress = SystemClock.elapsedRealtime()
                event is OpenCodeEvent.SessionStatusChanged -> runs[sessionId] = Run(SystemClock.elapsedRealtime())
            }
            (run?.notified == true).also { if (it) run!!.notified = false }
        }
        if (wasNotified) cancel(sessionId)
    }

    private fun endAll() {
        val notified = synchronized(runs) { runs.filterValues { it.notified }.keys.toList().also { runs.clear() } }
        notified.forEach(cancel)
    }

    private fun check() {
        val runtimeId = servers.activeRuntime.value?.id ?: return
        val now = SystemClock.elapsedRealtime()
        val stalled = synchronized(runs) {
            runs.filter { (_, run) -> !run.notified && now - run.lastProgress >= stallAfterMillis }
                .onEach { it.value.notified = true }
                .mapValues { now - it.value.lastProgress }
        }
        stalled.forEach { (sessionId, idle) ->
            // The label is the last folder of the session's directory, as the session monitor's.
            val label = store.state.value.sessions[sessionId]?.directory?.trimEnd('/')?.substringAfterLast('/')
            notify(sessionId, label, StalledAssistant(idle), runtimeId)
        }
    }
}
