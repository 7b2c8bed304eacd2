/*
 * The names GitUtils' settings helpers use for the runtimes and their states: the runtime itself
 * (AgentRuntime) and the runtime list with its selection (WorkspaceState, the app's
 * AgentController), the assistant an approval comes from, why a file can't be shown as text, and
 * where the on-device runtime stands.
 */
package app.agents

typealias AgentRuntime = app.runtime.AgentRuntime

typealias WorkspaceState = app.agent.AgentController

/** The assistant an approval belongs to; each has its own approval icon (iconResource). */
enum class Assistant { CODEX, OPENCLAW, CLAUDE, GEMINI }

/** Why bytes can't be shown as text (classifyContent): over the size limit, or not UTF-8 text. */
enum class ContentRejection { TOO_LARGE, NOT_TEXT }

/** Where the on-device runtime stands, each with its own label (statusLabel). */
sealed interface SignedInStatus {
    data object Checking : SignedInStatus
    data object Installing : SignedInStatus
    data object NotInstalled : SignedInStatus
    data object Unsupported : SignedInStatus
    data object Ready : SignedInStatus
    data object Error : SignedInStatus
    data object Crashed : SignedInStatus
    data object Starting : SignedInStatus
}
