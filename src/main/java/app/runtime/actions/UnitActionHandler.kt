/*
 * Runs a no-argument call on a bound receiver, choosing the call by the integer kind and casting
 * the receiver to the type that kind expects. The calls start pairing and finish setup on a
 * SettingsViewModel, start DNS-SD service discovery on an AdbClient, and send install or delete
 * broadcasts. They also report runtime presence as Booleans, navigate the file browser, and send
 * or restart terminal sessions on a Repository. The remaining kinds load, save or cancel edits in
 * an EditorViewModel. Branches that start async work set a busy flag first, so repeated calls are
 * filtered out.
 */
package app.runtime.actions

import com.dalvaro.andcode.R
import android.net.nsd.NsdManager
import android.os.Build
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.runtime.AdbClient
import app.runtime.ErrorResult
import app.runtime.LocalBroadcast
import app.runtime.LocalRuntimeController
import runtime.PairingDiscoveryListener
import app.runtime.RuntimeEnvironment
import app.settings2.SessionCleanup
import util.TerminalUpdate
import viewmodel.EditorViewModel
import viewmodel.FileBrowserViewModel
import viewmodel.Repository
import app.adb.discovery.SettingsViewModel
import viewmodel.TerminalStatus

/**
 * Bound no-argument function references; [kind] selects which member of the
 * bound receiver is invoked.
 */
class UnitActionHandler(
  arity: Int,
  receiver: Any?,
  owner: Class<*>,
  name: String,
  signature: String,
  flags: Int,
  @JvmField val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {

  override fun invoke(): Any? {
    return when (kind) {
      0 -> (receiver as SettingsViewModel).let { vm ->
        vm.uiState.update { it.copy(isPairing = true, isPairingCodeValid = false, pairingErrorBody = null) }
        val startPairing = vm.startPairing
        // Any exception from startPairing is caught here and takes the error path. On success, any
        // previous pairing job is cancelled and replaced.
        val result = runCatching { startPairing() }
        if (result.isSuccess) {
          vm.pairingJob?.cancel(null)
          vm.pairingJob = vm.viewModelScope.launch { vm.awaitPairing() }
        }
        val originalError = result.exceptionOrNull()
        if (originalError != null) {
          vm.pairingJob?.cancel(null)
          vm.pairingJob = null
          vm.uiState.update {
            it.copy(
              isPairing = false,
              pairingErrorBody = originalError.message.takeUnless { m -> m.isNullOrBlank() } ?: vm.stringResolver(R.string.adb_pairing_failed),
            )
          }
        }
      }
      1 -> (receiver as SettingsViewModel).let { vm ->
        vm.onDone?.invoke()
        vm.uiState.update { it.copy(isDone = true) }
      }
      2 -> (receiver as AdbClient).let { vm ->
        if (Build.VERSION.SDK_INT < 30) {
          vm.state.value = ErrorResult(vm.messages.unsupportedAndroidVersion())
        } else {
          // The earlier listener is stopped and cleared first, so only one discovery listener
          // stays registered.
          vm.discoveryListener?.let { previous ->
            // A failure to stop the previous discovery is ignored.
            runCatching { vm.nsdManagerProvider()?.stopServiceDiscovery(previous) }
            vm.discoveryListener = null
          }
          val service = vm.nsdManagerProvider()
          if (service == null) {
            vm.state.value = ErrorResult(vm.messages.nsdUnavailable())
          } else {
            val listener = PairingDiscoveryListener(vm, service)
            vm.discoveryListener = listener
            runCatching {
              // If starting discovery throws, the error is published and the listener reference is
              // dropped. A blank message falls back to the generic discovery-failed text.
              service.discoverServices("_adb-tls-connect._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
            }.exceptionOrNull()?.let {
              vm.state.value = ErrorResult(it.message?.takeUnless { m -> m.isBlank() } ?: vm.messages.discoveryFailed())
              vm.discoveryListener = null
            }
          }
        }
        Unit
      }
      3 -> (receiver as LocalRuntimeController).let {
        // The broadcast is sent and Unit is returned without waiting for any result.
        LocalBroadcast.send(it.context, "com.example.andcode.local.REINSTALL")
        Unit
      }
      4 -> (receiver as LocalRuntimeController).let {
        LocalBroadcast.send(it.context, "com.example.andcode.local.INSTALL_FULL_DEVELOPMENT_TOOLS")
        Unit
      }
      // Returns true only when metadata exists and the rootfs directory is present under baseDir.
      5 -> (receiver as RuntimeEnvironment).let { it.metadata() != null && File(it.baseDir, "environment/rootfs").isDirectory }
      // Missing metadata counts as no full development tools.
      6 -> (receiver as RuntimeEnvironment).let { (it.metadata())?.hasFullDevelopmentTools() ?: false }
      7 -> (receiver as LocalRuntimeController).let {
        LocalBroadcast.send(it.context, "com.example.andcode.local.DELETE")
        Unit
      }
      8 -> (receiver as FileBrowserViewModel).let { vm ->
        vm.browseTo(vm.uiState.value.currentDirectory)
        vm.refresh()
        Unit
      }
      9 -> (receiver as FileBrowserViewModel).let { vm ->
        val currentDirectory = vm.uiState.value.currentDirectory
        val parentDirectory = SessionCleanup.normalizePath(currentDirectory)
        // "/a/b" goes up to "/a", and "/" stays "/". A path without '/' is kept whole by the
        // fallback argument. Browsing happens only if the target differs.
        val targetDirectory = if (parentDirectory == "/") parentDirectory else SessionCleanup.normalizePath(parentDirectory.substringBeforeLast('/', parentDirectory))
        if (targetDirectory != currentDirectory) vm.browseTo(targetDirectory)
      }
      10 -> (receiver as FileBrowserViewModel).let {
        it.refresh()
        Unit
      }
      11 -> (receiver as Repository).let { vm ->
        vm.activeClient()?.let { client ->
          client.send(vm.uiState.value.currentInput + "\r")
          vm.uiState.update { it.copy(currentInput = "") }
        }
        Unit
      }
      12 -> (receiver as Repository).let { vm ->
        val status = vm.uiState.value.status
        // A restart happens only after the session has exited or failed, and the update is applied
        // before start.
        if (status == TerminalStatus.EXITED || status == TerminalStatus.FAILED) {
          vm.applyUpdate(TerminalUpdate(21))
          vm.start()
        }
      }
      13 -> (receiver as Repository).let {
        it.applyUpdate(TerminalUpdate(20))
        Unit
      }
      14 -> (receiver as EditorViewModel).let { vm ->
        val session = vm.session
        if (session != null) {
          val current = vm.uiState.value
          // A load starts only when the editor is available, not editing and not already loading.
          // Setting isLoading before the launch blocks a duplicate load.
          if (current.isAvailable && !current.isEditing && !current.isLoading) {
            vm.uiState.update { it.copy(isLoading = true, errorMessage = null) }
            vm.viewModelScope.launch { vm.load(session) }
          }
        }
      }
      15 -> (receiver as EditorViewModel).let { vm ->
        val session = vm.session
        if (session != null) {
          val current = vm.uiState.value
          // save receives the state read before isSaving was set, and isSaving blocks a second
          // save while one runs.
          if (current.canSave() && !current.isSaving) {
            vm.uiState.update { it.copy(isSaving = true, errorMessage = null) }
            vm.viewModelScope.launch { vm.save(session, current) }
          }
        }
      }
      else -> (receiver as EditorViewModel).let { vm ->
        vm.uiState.update {
          // Cancelling discards the draft and original text, except while a save is in progress.
          if (it.isSaving) it else it.copy(isEditing = false, originalText = "", draftText = "", errorMessage = null)
        }
      }
    }
  }
}
