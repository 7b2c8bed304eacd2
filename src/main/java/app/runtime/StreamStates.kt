/*
 * The states of the session's running process besides the sign-in states: started without an
 * address yet (IdleState), and serving at url with the tail of its output (ActiveState), as
 * OutputChunkHandler publishes them.
 */
package app.runtime

data object IdleState : SessionState2

data class ActiveState(val url: String, val output: String) : SessionState2
