/*
 * The session monitor of the selected runtime (the helpers call it SessionMonitor): it follows the
 * runtime's event stream (EventsCollector, retried with backoff by ErrorBackoffUpdater, which shows
 * the failure in errorMessage), keeps the sessions seen and the permission requests that wait on
 * the user, refreshes sessions once they have been known for refreshAgeMs (StaleEntryCleaner) and
 * logs what failed; permission requests, questions and finished turns go to the handlers (the agent
 * notifier). A newly selected runtime starts from an empty state. All sets and maps the
 * helpers share are touched under lock.
 */
package app.sync

import app.chat.runCatchingCancellable
import app.agent.AgentController
import app.runtime.AgentRuntime
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.core.api.PermissionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class SyncState(
    val sessions: Map<String, OpenCodeSession> = emptyMap(),
    val pendingPermissions: List<PermissionRequest> = emptyList(),
    val errorMessage: String? = null,
    val log: List<RuntimeEventLog> = emptyList(),
) {
    val sessionIds: List<String> get() = sessions.keys.toList()
}

class SyncService(
    private val runtimes: AgentController,
    private val scope: CoroutineScope,
    val messages: ChatLabels,
    val retryBaseDelayMs: Long = 1_000L,
    val retryMaxDelayMs: Long = 30_000L,
    val pollIntervalMs: Long = 30_000L,
    val refreshAgeMs: Long = 60_000L,
    val refreshCooldownMs: Long = 300_000L,
    val clock: () -> Long = CurrentTimeMillisRef,
    /** Told (request, workspace label, runtime id) of each permission request (RequestHandler kind 0). */
    val onPermissionAsked: ((Any?, Any?, Any?) -> Any?)? = null,
    /** Told (session id, workspace label, runtime id) when a session's turn ended (RequestHandler kind 1). */
    val onSessionIdle: ((Any?, Any?, Any?) -> Any?)? = null,
    /** Told (question, workspace label, runtime id) of each question of an agent (RequestHandler kind 2). */
    val onQuestionAsked: ((Any?, Any?, Any?) -> Any?)? = null,
) {
    val state = MutableStateFlow(SyncState())
    val lock = Any()
    val refreshedSessions = HashSet<String>()
    val firstSeenAt = HashMap<String, Long>()
    val lastRefreshAt = HashMap<String, Long>()

    init {
        scope.launch {
            // collectLatest stops the previous runtime's stream and refresh loop on every change.
            runtimes.activeRuntime.collectLatest { runtime ->
                state.value = SyncState()
                synchronized(lock) {
                    refreshedSessions.clear()
                    firstSeenAt.clear()
                    lastRefreshAt.clear()
                }
                if (runtime != null) monitor(runtime)
            }
        }
    }

    private suspend fun monitor(runtime: AgentRuntime) = coroutineScope {
        launch { StaleEntryCleaner(this@SyncService, runtime).invoke(true) }
        flow(EventsCollector(runtime)).retryWhen(ErrorBackoffUpdater(this@SyncService)).collect { event ->
            if (event is OpenCodeEvent) {
                onEvent(event)
                notify(event, runtime)
            }
            // Sessions made while the stream was down are read once it is up (again).
            if (event == OpenCodeEvent.ServerConnected) {
                runCatchingCancellable { runtime.sessions(null) }.onFailure { e ->
                    reportError(messages.refreshErrorTitle(), e.message ?: e.toString(), null)
                }.getOrNull()?.let { list ->
                    state.update { it.copy(sessions = it.sessions + list.associateBy { session -> session.id }) }
                }
            }
        }
    }

    private fun onEvent(event: OpenCodeEvent) {
        state.update {
            when (event) {
                // A stream that is up again clears the error the backoff showed.
                OpenCodeEvent.ServerConnected -> it.copy(errorMessage = null)
                is OpenCodeEvent.SessionCreated -> it.copy(sessions = it.sessions + (event.session.id to event.session))
                is OpenCodeEvent.SessionUpdated -> it.copy(sessions = it.sessions + (event.session.id to event.session))
                is OpenCodeEvent.PermissionAsked ->
                    it.copy(pendingPermissions = it.pendingPermissions.filter { p -> p.id != event.request.id } + event.request)
                is OpenCodeEvent.PermissionReplied -> it.copy(pendingPermissions = it.pendingPermissions.filter { p -> p.id != event.requestId })
                else -> it
            }
        }
    }

    /** Passes what waits on the user to the handlers, with the last folder of the session's directory as label. */
    private fun notify(event: OpenCodeEvent, runtime: AgentRuntime) {
        fun label(sessionId: String?) = state.value.sessions[sessionId]?.directory?.trimEnd('/')?.substringAfterLast('/')
        when (event) {
            is OpenCodeEvent.PermissionAsked -> onPermissionAsked?.invoke(event.request, label(event.request.sessionId), runtime.id)
            is OpenCodeEvent.SessionIdle -> onSessionIdle?.invoke(event.sessionId, label(event.sessionId), runtime.id)
            is OpenCodeEvent.QuestionAsked -> onQuestionAsked?.invoke(event.request, label(event.request.sessionId), runtime.id)
            else -> Unit
        }
    }

    /** Reads the session again and marks it refreshed; a failure is the caller's to report. */
    suspend fun refreshSession(runtime: AgentRuntime, id: String) {
        val session = runtime.session(id)
        synchronized(lock) {
            refreshedSessions.add(id)
            lastRefreshAt[id] = clock()
        }
        state.update { it.copy(sessions = it.sessions + (id to session)) }
    }

    fun reportError(title: String, message: String, sessionId: String?) {
        state.update { it.copy(log = it.log + RuntimeEventLog(title = title, detail = message, sessionId = sessionId)) }
    }

    /** Drops a permission request once it has been answered. */
    fun clearPermission(id: String) {
        state.update { it.copy(pendingPermissions = it.pendingPermissions.filter { p -> p.id != id }) }
    }

    fun parentOf(sessionId: String): String? = state.value.sessions[sessionId]?.parentId
}
