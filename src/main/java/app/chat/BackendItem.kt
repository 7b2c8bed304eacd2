/*
 * Menu entry with a name, an optional description and a skill flag, and always a null index.
 */
package app.chat

internal data class BackendItem(
    override val name: String,
    override val subtitle: String?,
    val isSkill: Boolean,
) : MenuItem {
    override val index: Int?
        get() = null

    override fun toString(): String = "Backend(name=$name, description=$subtitle, isSkill=$isSkill)"
}
