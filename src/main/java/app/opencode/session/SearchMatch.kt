/*
 * The session a search hit or a chat screen refers to, by id; SessionAborter aborts it.
 */
package app.opencode.session

data class SearchMatch(val sessionId: String)
