/*
 * Value object pairing a pinned flag with five no-argument callbacks, compared by data-class
 * equality.
 */
package app.ui2

data class DrawerChatMenuActions(
    val isPinned: Boolean,
    val onTogglePinned: () -> Unit,
    val onRename: () -> Unit,
    val onSelect: () -> Unit,
    val onArchive: () -> Unit,
    val onDelete: () -> Unit
)
