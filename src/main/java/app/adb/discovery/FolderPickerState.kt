/*
 * Immutable folder-picker state. The defaults are a hidden picker at the root with nothing listed.
 */
package app.adb.discovery

data class FolderPickerState(
    val visible: Boolean = false,
    val path: String = "/",
    val directories: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val unavailable: Boolean = false,
    val deviceStorageAvailable: Boolean = false
)
