/*
 * The chat's state under the name the app shell's jobs read it by (ChatSessionSelectJob): the chat
 * view model's ChatUiState (its session id and pending flag: ChatActionNames).
 */
package app.chat

typealias ConnectionState = ChatUiState
