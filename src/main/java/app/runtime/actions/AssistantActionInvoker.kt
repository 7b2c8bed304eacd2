/*
 * Maps each numeric kind to one UI action on a bound receiver, which may be a form, assistant,
 * provider settings, workspace, local runtime or settings view model. Most branches check the
 * receiver's current ui state first, then either update that state or call runAction with a string
 * resource and one of the receiver's login actions. The runtime kinds send local broadcasts
 * through the controller's context instead. The receiver and kind are fixed at construction, so an
 * instance always runs the same branch, and invoke always returns Unit.
 */
package app.runtime.actions

import androidx.lifecycle.viewModelScope
import app.account.state.FormViewModel
import app.adb.discovery.FolderPickerState
import app.adb.discovery.SettingsCallbackJob
import app.adb.discovery.SettingsViewModel
import app.adb.discovery.WorkspaceViewModel
import app.probe.ProbeResult
import app.runtime.ErrorState
import app.runtime.LocalBroadcast
import app.runtime.LocalRuntimeController
import app.runtime.model.RuntimeError
import app.runtime.model.RuntimeIdle
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStopped
import app.settings2.AssistantViewModel
import app.settings2.GitHubTokenSaver
import app.settings2.ProviderSettingsViewModel
import app.settings2.SessionCleanup
import com.dalvaro.andcode.R
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Bound function reference; [kind] selects which view-model action runs.
internal class AssistantActionInvoker(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any {

    /**
     * The receiver cast in each branch must match the kind; a receiver of another type throws
     * ClassCastException when invoked.
     */
    override fun invoke(): Any {
        when (kind) {
            0 -> (this.receiver as FormViewModel).resend()
            1 -> {
                val receiver = this.receiver as AssistantViewModel
                val state = receiver.uiState
                // Code login runs only when the state is not busy and allows login; otherwise the
                // call does nothing.
                if (!state.value.isBusy() && state.value.canLogin()) {
                    receiver.runAction(R.string.assistant_code_login_button, receiver.codeLoginAction)
                }
            }
            2 -> {
                val receiver = this.receiver as AssistantViewModel
                val state = receiver.uiState
                // Clears the copied flag and any message first, so neither stays on screen while
                // the cancel action runs.
                state.update { it.copy(codeCopied = false, message = null) }
                receiver.runAction(R.string.assistant_code_login_cancel, receiver.cancelLoginAction)
            }
            3 -> {
                val receiver = this.receiver as AssistantViewModel
                // Unlike the code and device logins, OAuth login checks only canLogin and not
                // isBusy.
                if (receiver.uiState.value.canLogin()) {
                    receiver.runAction(R.string.assistant_code_login_oauth, receiver.oauthLoginAction)
                }
            }
            4 -> {
                val receiver = this.receiver as AssistantViewModel
                val state = receiver.uiState
                if (!state.value.isBusy() && state.value.canLogin()) {
                    receiver.runAction(R.string.assistant_code_login_button, receiver.deviceLoginAction)
                }
            }
            5 -> (this.receiver as AssistantViewModel).reset()
            6 -> {
                val state = (this.receiver as AssistantViewModel).uiState
                // Error details open only for an ErrorState status while not busy; kind 7 closes
                // them with no check.
                if (state.value.status is ErrorState && !state.value.isBusy()) {
                    state.update { it.copy(errorDetailsVisible = true) }
                }
            }
            7 -> {
                (this.receiver as AssistantViewModel).uiState.update { it.copy(errorDetailsVisible = false) }
            }
            8 -> {
                val receiver = this.receiver as AssistantViewModel
                // Hides error details and the message before reporting that the browser was
                // closed.
                receiver.uiState.update { it.copy(errorDetailsVisible = false, message = null) }
                receiver.runAction(R.string.assistant_code_login_browser_closed, receiver.browserClosedAction)
            }
            9 -> {
                val state = (this.receiver as AssistantViewModel).uiState
                val deviceCode = state.value.deviceCode
                // The copied flag is set only for a non-null, non-blank device code while not
                // busy; kind 10 clears it.
                if (deviceCode != null && !deviceCode.isBlank() && !state.value.isBusy()) {
                    state.update { it.copy(codeCopied = true) }
                }
            }
            10 -> {
                (this.receiver as AssistantViewModel).uiState.update { it.copy(codeCopied = false) }
            }
            11 -> {
                (this.receiver as LocalRuntimeController).start()
            }
            12 -> {
                val receiver = this.receiver as LocalRuntimeController
                // Stop, restart, update and rollback are not called on the controller directly:
                // each sends a local broadcast through its context with the matching action
                // string.
                LocalBroadcast.send(receiver.context, "com.example.andcode.local.STOP")
            }
            13 -> {
                val receiver = this.receiver as LocalRuntimeController
                LocalBroadcast.send(receiver.context, "com.example.andcode.local.RESTART")
            }
            14 -> {
                val receiver = this.receiver as LocalRuntimeController
                LocalBroadcast.send(receiver.context, "com.example.andcode.local.UPDATE")
            }
            15 -> {
                val receiver = this.receiver as LocalRuntimeController
                LocalBroadcast.send(receiver.context, "com.example.andcode.local.ROLLBACK")
            }
            16 -> {
                val receiver = this.receiver as ProviderSettingsViewModel
                // The GitHub token save runs as a coroutine in the view model's scope, so invoke
                // returns before it finishes.
                receiver.viewModelScope.launch(block = GitHubTokenSaver(receiver))
            }
            17 -> (this.receiver as ProviderSettingsViewModel).refreshProvider()
            18 -> {
                val receiver = this.receiver as WorkspaceViewModel
                val pickerState = FolderPickerState()
                val picker = receiver.folderPicker
                // Replacing the value with a new FolderPickerState resets the picker to its
                // default state.
                picker.value = pickerState
            }
            19 -> {
                val receiver = this.receiver as WorkspaceViewModel
                val result = receiver.probe.invoke() as ProbeResult
                // Nothing happens unless the probe found at least one of primary or secondary.
                if (result.primary != null || result.secondary != null) {
                    // A running local runtime is restarted so it picks up the new result.
                    if (receiver.runtime.state.value.status is RuntimeRunning) {
                        val controller = receiver.localRuntime
                        LocalBroadcast.send(controller.context, "com.example.andcode.local.RESTART")
                    }
                    // The listing is reloaded only while the picker is open.
                    if (receiver.folderPicker.value.isOpen) {
                        receiver.refreshListing()
                    }
                }
            }
            20 -> (this.receiver as WorkspaceViewModel).confirmFolder()
            21 -> (this.receiver as WorkspaceViewModel).refreshListing()
            22 -> {
                val receiver = this.receiver as WorkspaceViewModel
                val path = receiver.folderPicker.value.path
                // For example, /home/user is cut at its last slash to give /home, while / stays /.
                val s = SessionCleanup.normalizePath(path)
                // Go up one level, staying at the root.
                receiver.openFolder(if (s == "/") "/" else SessionCleanup.normalizePath(s.substringBeforeLast('/', s)))
            }
            23 -> {
                (this.receiver as SettingsViewModel).uiState.update { it.copy(noticeVisible = false) }
            }
            24 -> {
                val receiver = this.receiver as SettingsViewModel
                val callback = receiver.callback
                // With no callback set this kind does nothing; otherwise the callback job runs in
                // the view model's scope.
                if (callback != null) receiver.viewModelScope.launch(block = SettingsCallbackJob(callback, null))
            }
            25 -> (this.receiver as SettingsViewModel).save()
            26 -> {
                val receiver = this.receiver as SettingsViewModel
                // Fills the HTTP port field from the port hint string resolved at invoke time.
                receiver.fillDefault(receiver.stringResolver.invoke(R.string.settings_http_port_hint) as String, receiver.httpPortField)
            }
            27 -> {
                val receiver = this.receiver as SettingsViewModel
                // Same as kind 26, but for the debug port field and its hint.
                receiver.fillDefault(receiver.stringResolver.invoke(R.string.settings_debug_port_hint) as String, receiver.debugPortField)
            }
            28 -> {
                val state = (this.receiver as SettingsViewModel).uiState
                val runtime = state.value.status
                // The confirm dialog shows only while the runtime is in a status other than idle,
                // error or stopped, such as running; any kind not matched above hides it again.
                if (runtime !is RuntimeIdle && runtime !is RuntimeError && runtime !is RuntimeStopped) {
                    state.update { it.copy(confirmDialogVisible = true) }
                }
            }
            else -> (this.receiver as SettingsViewModel).uiState.update { it.copy(confirmDialogVisible = false) }
        }
        return Unit
    }
}
