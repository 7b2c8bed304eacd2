/*
 * The code viewer and editor (code-viewer/{runtimeId}/{workspacePath}/{filePath}): the file's text
 * read through the runtime, and where the file is on this device (its editing session), editing a
 * draft of it and saving the draft over the file (through a temporary file and a rename), after
 * which the runtime's text is read again. The bodies of UnitActionHandler kinds 14-16 and
 * StringActionHandler's last kind are these members' (EditorViewModel there).
 */
package workspace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.runtime.AgentRuntime
import app.runtime.actions.StringActionHandler
import app.runtime.actions.UnitActionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

data class CodeViewerState(
    val filePath: String,
    val content: String? = null,
    val isAvailable: Boolean = false,
    val isLoading: Boolean = false,
    val isEditing: Boolean = false,
    val isSaving: Boolean = false,
    val originalText: String = "",
    val draftText: String = "",
    val errorMessage: String? = null,
) {
    /** A draft that differs from what was loaded can be saved. */
    fun canSave(): Boolean = isEditing && draftText != originalText
}

class CodeViewerViewModel(
    val runtime: AgentRuntime,
    val workspacePath: String,
    val filePath: String,
    /** The file on this device, or null where the runtime's files are not here. */
    val session: File?,
) : ViewModel() {
    val uiState = MutableStateFlow(CodeViewerState(filePath, isAvailable = session != null, isLoading = true))

    init {
        viewModelScope.launch { read() }
    }

    private suspend fun read() {
        runCatching { runtime.readFile(filePath, workspacePath).content }
            .onSuccess { text -> uiState.update { it.copy(content = text, isLoading = false) } }
            .onFailure { e -> uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: e.toString()) } }
    }

    /** UnitActionHandler kind 14: loads the file for editing unless editing or loading already. */
    fun startEditing() {
        UnitActionHandler(0, this, CodeViewerViewModel::class.java, "startEditing", "startEditing()V", 0, 14)()
    }

    suspend fun load(session: File) {
        runCatching { withContext(Dispatchers.IO) { session.readText() } }
            .onSuccess { text -> uiState.update { it.copy(isLoading = false, isEditing = true, originalText = text, draftText = text) } }
            .onFailure { e -> uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: e.toString()) } }
    }

    /** StringActionHandler's last kind: a draft is taken only while editing and not saving. */
    fun updateDraft(text: String) {
        StringActionHandler(1, this, CodeViewerViewModel::class.java, "updateDraft", "updateDraft(Ljava/lang/String;)V", 0, 12)(text)
    }

    /** UnitActionHandler kind 15: saves a changed draft unless a save runs. */
    fun save() {
        UnitActionHandler(0, this, CodeViewerViewModel::class.java, "save", "save()V", 0, 15)()
    }

    suspend fun save(session: File, current: CodeViewerState) {
        runCatching {
            withContext(Dispatchers.IO) {
                val temp = File(session.parentFile, session.name + ".write")
                temp.writeText(current.draftText)
                Files.move(temp.toPath(), session.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }
        }.onSuccess {
            uiState.update { it.copy(isSaving = false, originalText = current.draftText) }
            read()
        }.onFailure { e -> uiState.update { it.copy(isSaving = false, errorMessage = e.message ?: e.toString()) } }
    }

    /** UnitActionHandler's last kind: leaves editing and drops the draft, except while saving. */
    fun stopEditing() {
        UnitActionHandler(0, this, CodeViewerViewModel::class.java, "stopEditing", "stopEditing()V", 0, 16)()
    }
}
