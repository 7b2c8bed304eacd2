/*
 * A four-argument invoke that builds WorkspaceLocalState, so it can be passed by reference as the
 * transform of a four-flow combine.
 */
package app.adb.discovery

import app.runtime.ClaudeCodeUiState

internal object WorkspaceStateConstructor {
    operator fun invoke(
        refreshCount: Int,
        claudeCodeState: ClaudeCodeUiState,
        folderActions: WorkspaceFolderActions,
        folderPicker: FolderPickerState
    ): WorkspaceLocalState = WorkspaceLocalState(refreshCount, claudeCodeState, folderActions, folderPicker)
}
