/*
 * Sends a pending text exactly once, when a send has been requested and the active session's id
 * equals the id paired with the text, then clears both state holders.
 */
package app.ui2

import androidx.compose.runtime.MutableState
import app.chat.ChatUiState
import app.chat.ChatSessionViewModel

/**
 * Sends pending text once sending is requested and the active session matches
 * the session the text belongs to, then clears the pending text and the request.
 */
class PendingTextSubmitter(
    private val viewModel: ChatSessionViewModel,
    private val pendingText: MutableState<Pair<String, String>?>,
    private val sending: MutableState<Boolean>,
    private val activeSession: MutableState<ChatUiState?>,
) {
    fun run() {

        val pendingText = pendingText.value ?: return
        if (!sending.value) return
        val currentSession = activeSession.value
        // A null active session never matches, so the text waits until a session with that id is
        // active.
        if (currentSession?.activeSessionId() != pendingText.first) return

        val text = pendingText.second
        viewModel.sendMessage(text, null, null, false)
        // Both holders are cleared only after sendMessage, and none of the early returns clears
        // them.
        this.pendingText.value = null
        sending.value = false
    }
}
