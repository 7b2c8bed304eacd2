/*
 * Casts the incoming value to a SessionMode and passes it to the controller's updateMode together
 * with the sessionId of the current connection state. Every kind value follows the same path, so
 * kind changes nothing here.
 */
package app.ui2

import app.adb.discovery.WorkspaceViewModel
import app.chat.ConnectionState
import app.runtime.SessionMode
import androidx.compose.runtime.State

internal class ModeChangeHandler(
    private val controller: WorkspaceViewModel,
    private val chatState: State<ConnectionState>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(mode: Any?): Unit {
        // A value that is not a SessionMode throws ClassCastException before any update happens.
        val m = mode as SessionMode
        when (kind) {
            0 -> {
                // The session id is read when the callback runs, so it reflects the latest state
                // rather than the state at construction.
                controller.updateMode(m, chatState.getValue().sessionId)
                return Unit
            }
            else -> {
                controller.updateMode(m, chatState.getValue().sessionId)
                return Unit
            }
        }
    }
}
