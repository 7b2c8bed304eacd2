/*
 * An entry of the composer's slash menu: a runtime command or skill (BackendItem) or one of the
 * app's own commands (AppCommandItem).
 */
package app.chat

interface MenuItem {
    val name: String
    val subtitle: String?
    /** The app command's position, or null for the runtime's entries. */
    val index: Int?
}

/** One of the app's own slash commands. */
data class AppCommand(val name: String, val index: Int)
