/*
 * How far a CLI agent may act without asking: the value of its --permission-mode flag. The chosen
 * mode is stored per runtime (claude-permission-mode, antigravity-permission-mode) and per session.
 */
package app.runtime

/** The name the app shell's mode callback (ModeChangeHandler) and the workspace view model's first form use. */
typealias SessionMode = PermissionMode

enum class PermissionMode(val id: String) {
    DEFAULT("default"),
    ACCEPT_EDITS("acceptEdits"),
    PLAN("plan"),
    BYPASS_PERMISSIONS("bypassPermissions");

    /** The CLI arguments that select this mode. */
    val args: List<String> get() = listOf("--permission-mode", id)

    companion object {
        /** Reads a stored mode by its name or id; anything else, null included, is DEFAULT. */
        fun parse(value: String?): PermissionMode =
            entries.firstOrNull { it.name == value || it.id == value } ?: DEFAULT
    }
}
