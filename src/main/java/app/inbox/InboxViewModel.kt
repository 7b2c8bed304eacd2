/*
 * The inbox: the sessions of the selected runtime (as the session monitor SyncService keeps them)
 * that wait on a permission request, are running, or changed after the user last read them,
 * newest first. A session counts as read up to the time it is marked read; sessions older than
 * the inbox's first use count as read. The read marks are kept in the preferences file "inbox".
 * Answering a permission, stopping a run, replying and archiving go to the runtime; a failure is
 * shown once (consumeFailure).
 */
package app.inbox

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.agent.AgentController
import app.runtime.AgentRuntime
import app.runtime.PermissionChoice
import app.sync.SyncService
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.feature.inbox.InboxChat
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The chats arrive already filtered and sorted; failure holds one message until consumeFailure
 * clears it.
 */
data class InboxUiState(
    val chats: List<InboxChat> = emptyList(),
    val failure: String? = null,
)

class InboxViewModel(
    private val runtimes: AgentController,
    private val sync: SyncService,
    private val prefs: SharedPreferences,
    private val clock: () -> Long = System::currentTimeMillis,
) : ViewModel() {
    /**
     * On first use the current time is saved as the inbox start. A session last updated before
     * that time has no read mark, so it is compared with this value and stays read.
     */
    private val since = prefs.getLong(SINCE, 0L).takeIf { it > 0 } ?: clock().also { prefs.edit().putLong(SINCE, it).apply() }
    /**
     * Every entry in the preferences except the start time is a session id mapped to the time it
     * was read; each value is cast to Long.
     */
    private val reads = MutableStateFlow(prefs.all.filterKeys { it != SINCE }.mapValues { it.value as Long })
    /**
     * These are the ids of sessions the event stream reports as running; the set is rebuilt from
     * empty whenever the active runtime changes.
     */
    private val busy = MutableStateFlow<Set<String>>(emptySet())
    private val failure = MutableStateFlow<String?>(null)

    /**
     * Any change to the sync state, the active runtime, the read marks, the busy set or the
     * failure rebuilds the list. Only top-level sessions that are not archived are considered, and
     * there are no chats while no runtime is active.
     */
    val state: StateFlow<InboxUiState> = combine(sync.state, runtimes.activeRuntime, reads, busy, failure) { sync, runtime, reads, busy, failure ->
        val chats = if (runtime == null) emptyList() else sync.sessions.values.filter { it.parentId == null && it.time.archived == null }.mapNotNull { session ->
            val updated = session.time.updated ?: session.time.created
            val permissions = sync.pendingPermissions.filter { it.sessionId == session.id }
            // For example, a session updated at 1,000 and read at 900 is unread; one read at 1,000
            // is not.
            val unread = updated > (reads[session.id] ?: since)
            if (permissions.isEmpty() && session.id !in busy && !unread) null
            else InboxChat(runtime.id, session.id, session.title.ifBlank { session.id }, session.directory, updated, permissions, session.id in busy, unread)
        }
        InboxUiState(chats.sortedByDescending { it.updatedAt }, failure)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, InboxUiState())

    init {
        viewModelScope.launch {
            // collectLatest cancels the previous runtime's event collection when another runtime
            // becomes active. retryWhen resubscribes 3 seconds after any stream error, with no
            // limit on retries.
            runtimes.activeRuntime.collectLatest { runtime ->
                busy.value = emptySet()
                runtime?.events()?.retryWhen { _, _ -> delay(RETRY_MILLIS); true }?.collect { event ->
                    when (event) {
                        is OpenCodeEvent.SessionStatusChanged ->
                            busy.update { if (event.status == "idle") it - event.sessionId else it + event.sessionId }
                        is OpenCodeEvent.SessionIdle -> busy.update { it - event.sessionId }
                        is OpenCodeEvent.SessionError -> event.sessionId?.let { id -> busy.update { it - id } }
                        else -> Unit
                    }
                }
            }
        }
    }

    private fun run(chat: InboxChat, block: suspend (AgentRuntime) -> Unit) {
        viewModelScope.launch {
            // The runtime is looked up by the chat's own runtime id, not the active one. A missing
            // runtime or a thrown call becomes the shown failure, using the exception's text when
            // it has no message.
            runCatching { block(runtimes.maybeRuntime(chat.runtimeId) ?: error("The chat's runtime is gone")) }
                .onFailure { failure.value = it.message ?: it.toString() }
        }
    }

    fun respond(chat: InboxChat, requestId: String, allow: Boolean) = run(chat) {
        // Allow grants this one request only; a denial rejects it. The permission is cleared from
        // the sync state only after the runtime accepted the answer.
        it.respondToPermission(chat.sessionId, requestId, if (allow) PermissionChoice.ONCE else PermissionChoice.REJECT, false)
        sync.clearPermission(requestId)
    }

    fun stop(chat: InboxChat) = run(chat) { it.abortSession(chat.sessionId) }

    fun reply(chat: InboxChat, text: String) = run(chat) {
        it.prompt(chat.sessionId, PromptRequest(text))
        markRead(chat)
    }

    fun markRead(chat: InboxChat) = mark(listOf(chat))

    fun markAllRead() = mark(state.value.chats)

    private fun mark(chats: List<InboxChat>) {
        val now = clock()
        // Taking the later of now and the update time keeps a session read even when its update
        // time runs ahead of the device clock. With now 4,000 and updatedAt 5,000 the mark is
        // 5,000, and 5,000 > 5,000 is false.
        reads.update { it + chats.associate { chat -> chat.sessionId to maxOf(now, chat.updatedAt) } }
        // Each chat's mark is saved under its session id, the same key the read map is loaded
        // from.
        prefs.edit().apply { chats.forEach { chat -> putLong(chat.sessionId, reads.value.getValue(chat.sessionId)) } }.apply()
    }

    fun consumeFailure() {
        failure.value = null
    }

    fun archive(chat: InboxChat) = run(chat) {
        it.archiveSession(chat.sessionId)
        markRead(chat)
    }

    companion object {
        /**
         * This key shares the preferences with the session ids, so the read map leaves it out.
         */
        private const val SINCE = "inbox_since"
        private const val RETRY_MILLIS = 3_000L
    }
}
