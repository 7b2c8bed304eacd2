/*
 * Clears the selected Claude Code system-prompt preset of the workspace view model's Claude Code
 * runtime (kind 4, the only one the code builds).
 */
package app.chat.ui

import app.adb.discovery.WorkspaceViewModel

internal class WorkspaceAction(private val kind: Int, private val manager: WorkspaceViewModel) : () -> Unit {
    override fun invoke() {
        manager.claudeCode?.host?.management?.selectPreset(null)
    }
}
