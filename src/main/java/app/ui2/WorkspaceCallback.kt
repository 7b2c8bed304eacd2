/*
 * Saves a Claude Code system-prompt preset (name, text) through the workspace view model's Claude
 * Code runtime (kind 0, the only one the code builds).
 */
package app.ui2

import app.adb.discovery.WorkspaceViewModel

internal class WorkspaceCallback(private val manager: WorkspaceViewModel, private val kind: Int) : (String, String) -> Unit {
    override fun invoke(name: String, text: String) {
        manager.claudeCode?.host?.management?.savePreset(name, text)
    }
}
