/*
 * Routes a picked item to RemoteScreenKeys.openSession and pulls the session id, title and runtime
 * id from the row type that kind selects. Kind 0 is SessionRow, 1 is ChatMessage, 2 is
 * MessageSearchHit and anything else is OpenCodeChatAction. The application, navController and both
 * states pass through unchanged, so the branches differ only in where those three values come from.
 */
package app.ui2

import androidx.navigation.NavHostController
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import app.opencode.actions.OpenCodeChatAction
import app.opencode.session.ChatMessage
import app.sessions.SessionRow
import app.sync.MessageSearchHit
import com.dalvaro.andcode.AndCodeApplication

internal class SessionOpenHandler(
    private val application: AndCodeApplication,
    private val navController: NavHostController,
    private val selected: State<*>,
    private val sessionState: MutableState<*>,
    private val kind: Int,
) : (Any?) -> Unit {
  override fun invoke(row: Any?) {
    when (this.kind) {
      0    -> {
        // If the actual row type does not match kind, this cast throws.
        val row = row as SessionRow
        RemoteScreenKeys.openSession(application,
            navController,
            selected,
            sessionState,
            row.ref.session.id,
            row.ref.session.title,
            row.ref.runtimeId,
        )
      }
      1    -> {
        // ChatMessage exposes id, title and runtimeId directly, unlike the ref-wrapped rows.
        val message = row as ChatMessage
        RemoteScreenKeys.openSession(application,
            navController,
            selected,
            sessionState,
            message.id,
            message.title,
            message.runtimeId,
        )
      }
      2    -> {
        val hit = row as MessageSearchHit
        RemoteScreenKeys.openSession(application,
            navController,
            selected,
            sessionState,
            hit.ref.session.id,
            hit.ref.session.title,
            hit.ref.runtimeId,
        )
      }
      else -> {
        // Here the session is reached through the action's session, while runtimeId sits on the
        // action itself.
        val opencodeRow = row as OpenCodeChatAction
        RemoteScreenKeys.openSession(application,
            navController,
            selected,
            sessionState,
            opencodeRow.session.id,
            opencodeRow.session.title,
            opencodeRow.runtimeId,
        )
      }
    }
  }
}
