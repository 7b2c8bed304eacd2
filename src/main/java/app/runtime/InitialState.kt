/*
 * The connection state a CLI runtime publishes: idle or not yet checked until a health check
 * finds the CLI (CodexConnected) or fails (CodexUnavailable).
 */
package app.runtime

sealed interface InitialState {
    object IDLE : InitialState
    object Uninitialized : InitialState
}

data class CodexConnected(val version: String) : InitialState

data class CodexUnavailable(val message: String) : InitialState
