/*
 * What the connections screen (McpScreens.ConnectionsScreen) shows of each runtime, the runtime
 * kinds under the name that screen imports, and what a chat session is doing, as the drawer's
 * status text reads it (McpScreens.sessionActivityText).
 */
package app.ui

typealias RuntimeKind = app.runtime.RuntimeKind

/** One runtime of the connections screen: selected, installed (the on-device one) and busy installing. */
data class RuntimeDescriptor(
    val id: String,
    val name: String,
    val kind: RuntimeKind,
    val isSelected: Boolean,
    val isInstalled: Boolean,
    val isBusy: Boolean,
)

/** What a session is doing: running a tool, thinking, replying with text, waiting for the user, idle. */
sealed interface SessionActivity {
    data class Running(val name: String) : SessionActivity
    data object Thinking : SessionActivity
    data class Reply(val text: String) : SessionActivity
    data object Waiting : SessionActivity
    data object Idle : SessionActivity
}
