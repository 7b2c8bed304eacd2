/*
 * Runs a one-argument call on a bound receiver, choosing the call by the integer kind and casting
 * both the receiver and the argument to the types that kind expects, so a mismatched pair throws
 * ClassCastException. Kinds 0 to 4 act on a WorkspaceViewModel, 5 on a SettingsViewModel, 6 on an
 * AdbClient, 7 and 8 on a FileBrowserViewModel, and 9 to 11 on a Repository. Any other kind edits
 * an EditorViewModel draft. State changes go through StateFlow update, and slow work is launched
 * in the receiver's viewModelScope.
 */
package app.runtime.actions

import androidx.lifecycle.viewModelScope
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import com.dalvaro.andcode.data.connection.ConnectionProfile
import connection.RuntimeKind
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import app.runtime.AdbClient
import storage.StorageJson
import terminal.TerminalKey
import app.settings2.SessionCleanup
import viewmodel.EditorViewModel
import viewmodel.FileBrowserViewModel
import viewmodel.Repository
import viewmodel.ServerSelectionState
import app.adb.discovery.SettingsViewModel
import viewmodel.WorkspaceViewModel

/**
 * Bound one-argument function references; [kind] selects which member of the
 * bound receiver is invoked.
 */
class StringActionHandler(
  arity: Int,
  receiver: Any?,
  owner: Class<*>,
  name: String,
  signature: String,
  flags: Int,
  @JvmField val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {

  override fun invoke(value: Any?): Any? {
    return when (kind) {
      0 -> (value as String).let {
        (receiver as WorkspaceViewModel).removeServer(it)
        Unit
      }
      1 -> (value as String).let { patchId ->
        val vm = receiver as WorkspaceViewModel
        val serverSelection = vm.serverSelection
        // A path already in the deleting set is ignored, so a second request during a running
        // deletion does nothing.
        if (patchId !in serverSelection.value.deleting) {
          // Only workspace paths of a local runtime map to a directory on the host.
          val bridge = vm.connectionManager.activeConnection.state.value
          var physicalDeletionPath: File? = null
          if (bridge?.kind() == RuntimeKind.LOCAL) {
            val localRoot = vm.workspaceHostDir
            if (SessionCleanup.isWorkspacePath(patchId)) {
              // If normalization gives "/workspace/app/", the suffix is "/app" and is resolved
              // under the host directory. "/workspace" itself leaves an empty suffix, so nothing
              // on disk is targeted.
              val suffix = SessionCleanup.normalizePath(patchId).removePrefix("/workspace").trimEnd('/')
              if (suffix.isNotEmpty()) physicalDeletionPath = SessionCleanup.resolveInHost(localRoot, suffix)
            }
          }
          // With no host directory, the entry is removed and the list refreshed at once.
          if (physicalDeletionPath == null) {
            vm.removeServer(patchId)
            vm.refresh()
          } else {
            val target = physicalDeletionPath
            // The path is marked as deleting before the launch, so the guard above blocks a repeat
            // call while the deletion runs.
            serverSelection.update { ServerSelectionState(it.deleting + patchId, it.creating - patchId) }
            vm.viewModelScope.launch {
              // deleteRecursively returns false if any file could not be removed, and then the
              // entry stays listed.
              val deleted = withContext(Dispatchers.IO) { target.deleteRecursively() }
              if (deleted) {
                vm.removeServer(patchId)
                vm.refresh()
              }
              // The deleting mark is cleared whether or not deletion succeeded, so the entry can
              // be tried again.
              serverSelection.update { ServerSelectionState(it.deleting - patchId, it.creating) }
            }
          }
        }
      }
      2 -> (value as String).let { id ->
        val vm = receiver as WorkspaceViewModel
        // Only the creating set changes, and removing an id that is not in it leaves the set as it
        // was.
        vm.serverSelection.update { ServerSelectionState(it.deleting, it.creating - id) }
      }
      3 -> (value as String).let { connectionId ->
        val connectionManager = (receiver as WorkspaceViewModel).connectionManager
        // This is read before the lock because the write below can move the stored selection away
        // from this id.
        val removedSelected = connectionManager.store.selectedId() == connectionId
        val store = connectionManager.store
        // Locking the store keeps the load, filter and write from interleaving with other code
        // that locks the same store.
        synchronized(store) {
          val updatedProfiles = store.loadProfiles().filter { it.id != connectionId }
          store.preferences.edit().putString(
            "connections",
            StorageJson.json.encodeToString(ListSerializer(ConnectionProfile.serializer()), updatedProfiles),
          ).apply()
          // If the removed profile was selected, the selection moves to the first remaining
          // profile, or to null when none remain.
          if (store.selectedId() == connectionId) {
            store.preferences.edit().putString("selected_connection", updatedProfiles.firstOrNull()?.id).apply()
          }
        }
        connectionManager.profiles.value = connectionManager.currentProfiles()
        // Removing the selected profile triggers a full select of the new first profile. Otherwise
        // the profiles are read again, so the removed one's runtime goes with the selection kept.
        if (removedSelected) {
          connectionManager.select(store.loadProfiles().firstOrNull()?.id)
        } else {
          connectionManager.reload()
        }
      }
      4 -> (value as String).let { name ->
        (receiver as WorkspaceViewModel).let { it.browseTo(SessionCleanup.resolveChildPath(it.folderPickerState.value.path, name)) }
        Unit
      }
      // Any Number is accepted and truncated to Int.
      5 -> (value as Number).toInt().let { id ->
        val vm = receiver as SettingsViewModel
        val submitAction = vm.submitAction
        // Without a submit action nothing happens and isSubmitting stays false.
        if (submitAction != null) {
          vm.uiState.update { it.copy(isSubmitting = true) }
          vm.viewModelScope.launch {
            submitAction(id)
            vm.uiState.update { it.copy(isSubmitting = false) }
          }
        }
      }
      6 -> {
        // Reference to a suspend member: the argument is the caller's continuation.
        @Suppress("UNCHECKED_CAST")
        val continuation = value as Continuation<Any?>
        val discovery = receiver as AdbClient
        val call: suspend () -> Any? = { discovery.connect() }
        call.startCoroutineUninterceptedOrReturn(continuation)
      }
      7 -> (value as String).let { query ->
        val vm = receiver as FileBrowserViewModel
        // The raw query is stored as typed, but the search uses the trimmed form. "  foo " is
        // shown as typed and searched as "foo". A query of only spaces clears the matches and
        // starts no search.
        val normalizedQuery = query.trim()
        vm.uiState.update {
          it.copy(
            searchQuery = query,
            fileMatches = if (normalizedQuery.isEmpty()) emptyList() else it.fileMatches,
            contentMatches = if (normalizedQuery.isEmpty()) emptyList() else it.contentMatches,
            searchCompleted = false,
            isSearching = normalizedQuery.isNotEmpty(),
            searchError = null,
          )
        }
        if (normalizedQuery.isNotEmpty()) {
          vm.viewModelScope.launch { vm.search(normalizedQuery) }
        }
      }
      8 -> (value as OpenCodeFileNode).let { node ->
        val vm = receiver as FileBrowserViewModel
        // The directory is read before the launch, so the deletion uses the directory current at
        // the time of the call.
        val directoryPath = vm.uiState.value.currentDirectory
        vm.viewModelScope.launch { vm.deleteNode(directoryPath, node) }
        Unit
      }
      9 -> (value as String).let { text ->
        (receiver as Repository).uiState.update { it.copy(currentInput = text) }
      }
      10 -> (value as TerminalKey).let { key ->
        val self = receiver as Repository
        self.activeClient()?.let { client ->
          var input = self.uiState.value.currentInput
          // Keys marked sendsPendingInput first flush the typed line and clear it. With input
          // "ls", "ls" is sent before the key's sequence.
          if (key.sendsPendingInput && input.isNotEmpty()) {
            client.send(input)
            input = ""
            self.uiState.update { it.copy(currentInput = input) }
          }
          client.send(key.sequence)
        }
        Unit
      }
      11 -> (value as String).let { blob ->
        val vm = receiver as Repository
        if (blob.isNotEmpty()) {
          vm.activeClient()?.let { client ->
            var i = vm.uiState.value.currentInput
            if (i.isNotEmpty()) {
              client.send(i)
              i = ""
              vm.uiState.update { it.copy(currentInput = i) }
            }
            // This is read under sessionLock, and a missing session counts as disabled.
            val bracketedPaste = synchronized(vm.sessionLock) { vm.session?.bracketedPasteEnabled == true }
            // Bracketed paste wraps the text in start/end markers; otherwise line breaks become carriage returns.
            val payload = if (bracketedPaste) StringBuilder().apply {
              append("\u001b[200~")
              // CRLF becomes LF and every ESC is stripped, so the pasted text can never contain
              // the end marker.
              append(blob.replace("\r\n", "\n").replace("\u001b", ""))
              append("\u001b[201~")
            }.toString() else blob.replace("\r\n", "\r").replace("\n", "\r")
            client.send(payload)
          }
        }
        Unit
      }
      else -> (value as String).let { text ->
        (receiver as EditorViewModel).uiState.update {
          // A draft is accepted only while editing and not saving. In any other state the update
          // leaves the state unchanged.
          if (it.isEditing && !it.isSaving) it.copy(draftText = text, errorMessage = null) else it
        }
      }
    }
  }
}
