/*
 * The workspace a page works in: a folder of the selected runtime. The workspaces page puts it in
 * the app shell's workspace state (StateSetter kind 11), the workspace page reads it back
 * (StateUpdater kind 1); the chat's rows show its title and folder.
 */
package app.remote

data class RemoteState(val directory: String) {
    /** The folder, as the workspace explorer and its routes name it. */
    val path: String get() = directory

    /** The folder's last name ("/workspace/app" gives "app"; "/" stays "/"). */
    val title: String get() = directory.trimEnd('/').substringAfterLast('/').ifBlank { directory }

    val subtitle: String get() = directory
}
