/*
 * A chat as a row that opens it (SessionOpenHandler kind 1): its session id, title and runtime.
 */
package app.opencode.session

data class ChatMessage(val id: String, val title: String, val runtimeId: String?)
