/*
 * Selects a Claude Code system-prompt preset by name (null: none) and pins the selection in the
 * screen state it holds (kind 0, the only one the code builds).
 */
package app.ui2

import androidx.compose.runtime.MutableState
import app.adb.discovery.WorkspaceViewModel

internal class WorkspaceStateCallback(
    private val manager: WorkspaceViewModel,
    private val state: MutableState<*>,
    private val kind: Int,
) : (String?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(name: String?) {
        val management = manager.claudeCode?.host?.management ?: return
        management.selectPreset(name)
        (state as MutableState<Any?>).value = management.selectedPreset.value
    }
}
