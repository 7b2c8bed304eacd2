/*
 * Starts an activity-result launcher that takes no input: kind 3 is the workspaces page's folder
 * picker (a document tree to import as a workspace).
 */
package app.chat

import androidx.activity.result.ActivityResultLauncher

class LauncherCallback(private val launcher: ActivityResultLauncher<*>, private val kind: Int) : () -> Unit {
    override fun invoke() {
        @Suppress("UNCHECKED_CAST")
        (launcher as ActivityResultLauncher<Any?>).launch(null)
    }
}
