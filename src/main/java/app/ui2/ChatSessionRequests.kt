/*
 * The chat to open next, as the app's places ask for it (the inbox opens one of its chats): the
 * chat's runtime is selected and its session recorded here; the app's root follows the request
 * and opens the session in the chat. It also holds the sessions of every runtime as the drawer
 * last loaded them (the app's session store and synced session list, which the open-session jobs
 * read) and the session the chat shows (the session selection).
 */
package app.ui2

import app.agent.AgentController
import app.sync.SessionItem
import com.dalvaro.andcode.feature.inbox.InboxChat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatSessionRequests(private val agents: AgentController) {
    private val request = MutableStateFlow<Pair<String, String>?>(null)

    /** The session to open (id, title), until the root takes it. */
    val toOpen: StateFlow<Pair<String, String>?> = request.asStateFlow()

    fun openInboxChat(chat: InboxChat) {
        if (chat.runtimeId != agents.activeRuntime.value?.id) agents.select(chat.runtimeId)
        request.value = chat.sessionId to chat.title
    }

    /** The sessions of every runtime, as the drawer last loaded them. */
    val sessions = MutableStateFlow<List<SessionItem>>(emptyList())
    /** The same object under the names the open-session jobs read it by. */
    val sessionStore: ChatSessionRequests get() = this
    val sessionList: ChatSessionRequests get() = this

    private val selection = MutableStateFlow<String?>(null)

    /** The session the chat shows. */
    val selected: StateFlow<String?> = selection.asStateFlow()

    fun select(sessionId: String) {
        selection.value = sessionId
    }

    /** The root took the request. */
    fun taken() {
        request.value = null
    }
}
