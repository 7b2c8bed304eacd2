/*
 * The local-runtime-management screen: the on-device runtime's state and what is installed, its
 * diagnostics report (built again on refresh), repair (reinstall), the full development tools,
 * delete behind a confirmation, and this device's Wireless debugging for the Android-control bridge
 * (pair with a code in a dialog, connect to the port found by DNS-SD while the page is open,
 * disconnect). The runtime is ready once it runs.
 */
package workspace

import app.chat.runCatchingCancellable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.PairingService
import app.runtime.AdbClient
import app.runtime.ErrorResult
import app.runtime.actions.StringActionHandler
import app.runtime.actions.UnitActionHandler
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import app.runtime.BridgeStatus
import app.runtime.LocalRuntimeController
import app.runtime.ReportModel
import app.runtime.actions.ReportBuilderLauncher
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStatus
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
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
    val isPairing: Boolean = false,
    val isPairingCodeValid: Boolean = false,
    val pairingErrorBody: String? = null,
    val isDone: Boolean = false,
    val isSubmitting: Boolean = false,
) {
    val runtimeReady: Boolean get() = status is RuntimeRunning
}

class RuntimeManagementViewModel(private val application: AndCodeApplication) : ViewModel() {
    private val controller = LocalRuntimeController(application)
    private val adb = application.androidControl()
    private val local = MutableStateFlow(RuntimeManagementState(controller.state.value.status))

    /** The page's state; the runtime's and the bridge's parts follow them. */
    val uiState = local

    /** The port and code typed into the pairing dialog. */
    private var pairing: PairingService? = null

    /** Checks the typed port and code (UnitActionHandler kind 0 shows a failure's message, or a fallback text). */
    val startPairing: () -> Unit = { require(pairing.let { it != null && it.port in 1..65535 && it.code.isNotBlank() }) { "" } }

    var pairingJob: Job? = null

    val stringResolver: (Int) -> String = application::getString

    /** Run when the pairing steps end (UnitActionHandler kind 1); none here, the dialog closes once paired. */
    var onDone: (() -> Unit)? = null

    /** A form's submit (StringActionHandler kind 5); this page has none. */
    var submitAction: (suspend (Int) -> Unit)? = null

    init {
        combine(controller.state, adb.state) { runtime, bridge -> runtime to bridge }
            .onEach { (runtime, bridge) ->
                local.update { it.copy(status = runtime.status, metadata = application.localRuntime.currentMetadata(), adb = bridge) }
            }.launchIn(viewModelScope)
        refresh()
        adbDiscover()
    }

    /** Reads the runtime's state and builds the diagnostics report again. */
    fun refresh() {
        local.update { it.copy(isRefreshing = true) }
        viewModelScope.launch {
            application.localRuntime.initialize()
            val report = runCatchingCancellable { ReportBuilderLauncher(application)() }.getOrNull()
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
        pairing = PairingService(adb, port, code)
        UnitActionHandler(0, this, RuntimeManagementViewModel::class.java, "startPairing", "startPairing()V", 0, 0)()
    }

    /** `adb pair` with what was typed; adb's message stays on the dialog when it fails. */
    suspend fun awaitPairing() {
        val paired = PairingService.startPairing(pairing ?: return)
        local.update {
            it.copy(isPairing = false, isPairingCodeValid = paired, pairingErrorBody = if (paired) null
                else (adb.state.value as? ErrorResult)?.message?.takeUnless { m -> m.isBlank() } ?: stringResolver(com.dalvaro.andcode.R.string.adb_pairing_failed))
        }
        if (paired) dismissAdbPairDialog()
    }

    /** Starts looking for this device's Wireless debugging connect port (DNS-SD). */
    fun adbDiscover() {
        UnitActionHandler(0, adb, AdbClient::class.java, "discover", "discover()V", 0, 2)()
    }

    fun adbConnect() {
        viewModelScope.launch {
            suspendCoroutineUninterceptedOrReturn<Any?> {
                StringActionHandler(1, adb, AdbClient::class.java, "connect", "connect(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0, 6)(it)
            }
        }
    }

    fun adbDisconnect() {
        viewModelScope.launch { adb.disconnect() }
    }
}
