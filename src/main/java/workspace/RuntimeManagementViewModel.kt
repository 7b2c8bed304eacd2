/*
 * The local-runtime-management screen: the on-device runtime's state and what is installed, its
 * diagnostics report (built again on refresh), repair (reinstall), the full development tools,
 * delete behind a confirmation, and this device's Wireless debugging for the Android-control bridge
 * (pair with a code in a dialog, connect, disconnect). The runtime is ready once it runs.
 */
package workspace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.PairingService
import app.runtime.BridgeStatus
import app.runtime.LocalRuntimeController
import app.runtime.ReportModel
import app.runtime.actions.ReportBuilderLauncher
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStatus
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class RuntimeManagementState(
    val status: RuntimeStatus,
    val metadata: LocalRuntimeMetadata? = null,
    val report: ReportModel? = null,
    val isRefreshing: Boolean = false,
    val deleteConfirmVisible: Boolean = false,
    val adbPairDialogVisible: Boolean = false,
    val adb: BridgeStatus? = null,
) {
    val runtimeReady: Boolean get() = status is RuntimeRunning
}

class RuntimeManagementViewModel(private val application: AndCodeApplication) : ViewModel() {
    private val controller = LocalRuntimeController(application)
    private val adb = application.androidControl()
    private val local = MutableStateFlow(RuntimeManagementState(controller.state.value.status))

    val uiState: StateFlow<RuntimeManagementState> = combine(local, controller.state, adb.state) { state, runtime, bridge ->
        state.copy(status = runtime.status, metadata = application.localRuntime.currentMetadata(), adb = bridge)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, local.value)

    init {
        refresh()
    }

    /** Reads the runtime's state and builds the diagnostics report again. */
    fun refresh() {
        local.update { it.copy(isRefreshing = true) }
        viewModelScope.launch {
            application.localRuntime.initialize()
            val report = runCatching { ReportBuilderLauncher(application)() }.getOrNull()
            local.update { it.copy(report = report, isRefreshing = false) }
        }
    }

    fun repair() = controller.repair()

    fun installFullDevelopmentTools() = controller.installFullDevelopmentTools()

    fun requestDelete() = local.update { it.copy(deleteConfirmVisible = true) }

    fun dismissDelete() = local.update { it.copy(deleteConfirmVisible = false) }

    fun confirmDelete() {
        local.update { it.copy(deleteConfirmVisible = false) }
        controller.delete()
    }

    fun showAdbPairDialog() = local.update { it.copy(adbPairDialogVisible = true) }

    fun dismissAdbPairDialog() = local.update { it.copy(adbPairDialogVisible = false) }

    /** Pairs with the port and code Wireless debugging shows; the dialog closes once paired. */
    fun adbPair(port: Int, code: String) {
        viewModelScope.launch {
            if (PairingService.startPairing(PairingService(adb, port, code))) dismissAdbPairDialog()
        }
    }

    fun adbConnect() {
        viewModelScope.launch { adb.connect() }
    }

    fun adbDisconnect() {
        viewModelScope.launch { adb.disconnect() }
    }
}
