/*
 * Captures one accessibility node as plain data (text, description, resource id, screen bounds and
 * interaction flags), with child nodes forming the tree that serialization walks recursively.
 */
package app.bridge

data class UiNodeSnapshot(
    val className: String?,
    val packageName: String?,
    val text: String?,
    val contentDescription: String?,
    val resourceId: String?,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val clickable: Boolean,
    val editable: Boolean,
    val scrollable: Boolean,
    val checked: Boolean,
    val focused: Boolean,
    val isPassword: Boolean,
    val children: List<UiNodeSnapshot>,
)
