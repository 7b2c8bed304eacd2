/*
 * Wraps an AppCommand as a menu item with the command's name and index and an empty subtitle.
 */
package app.chat

/**
 * In-app command item.
 */
internal data class AppCommandItem(
    val command: AppCommand,
) : MenuItem {
    override val name: String = command.name
    override val subtitle: String
        get() = ""
    override val index: Int = command.index

    override fun toString(): String = "App(command=$command)"
}
