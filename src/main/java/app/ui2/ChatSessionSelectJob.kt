/*
 * Selects the connection's session in the app when the route is chat, the connection has a session
 * id and it is not pending.
 */
package app.ui2

import androidx.compose.runtime.State

import com.dalvaro.andcode.AndCodeApplication

import app.chat.ConnectionState

suspend fun chatSessionSelectJob(
    title: String,
    app: AndCodeApplication,
    connection: State<ConnectionState>,
) {
    val sessionId = connection.value.sessionId
    if (title == "chat" && sessionId != null && !connection.value.isPending) {
        app.sessionSelection().select(sessionId)
    }
}
