/*
 * The system prompt picked for a chat before its session exists; it is handed to the host once the
 * session is created.
 */
package app.ui.common

data class SelectedSystemPrompt(val text: String)
