/*
 * A request to open a session in the chat: the session's id and, when the caller knows it, the
 * runtime it lives on (openSessionAction).
 */
package app.ui2

data class SessionRequest(val sessionId: String, val runtimeId: String?)
