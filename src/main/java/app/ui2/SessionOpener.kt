/*
 * Completes a pending open request once an agent runtime exists, looking the session's directory
 * up in the application's session store before opening it.
 */
package app.ui2

import androidx.compose.runtime.MutableState
import app.agent.Assistant
import app.chat.ChatSessionViewModel
import com.dalvaro.andcode.AndCodeApplication

/**
 * Opens a pending session once an agent runtime is available,
 * using the directory of the matching known session, then clears the pending request.
 */
class SessionOpener(
    private val application: AndCodeApplication,
    private val viewModel: ChatSessionViewModel,
    private val pendingOpen: MutableState<Pair<String, String>?>,
    private val sessionsState: MutableState<Assistant?>,
) {
    fun run() {
        // Without a pending request or a runtime it returns and keeps the request, so a later run
        // can finish it.
        val params = pendingOpen.value ?: return
        val runtime = sessionsState.value
        if (runtime == null) {
            return
        }
        val sessionId = params.first
        // The directory is null when the store has no session with that id, and the session is
        // still opened.
        val workingDir = application.appContainer().sessionStore.sessions.value
            .find { ref -> ref.session.id == sessionId }
            ?.session?.directory
        val title = params.second
        viewModel.openSession(sessionId, title, directory = workingDir)
        // The request is cleared only after openSession has been called.
        pendingOpen.value = null
    }
}
