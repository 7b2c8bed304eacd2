/*
 * The OpenCode server page (settings-agent-opencode): the on-device server's state, and start,
 * stop and restart it; update and rollback each behind a confirmation. Checking for an update asks
 * for the confirmation of the update.
 */
package settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.runtime.LocalRuntimeController
import app.runtime.model.RuntimeStatus
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

data class AgentServerUiState(
    val status: RuntimeStatus,
    val confirmUpdate: Boolean = false,
    val confirmRollback: Boolean = false,
    val onDevice: Boolean = true,
    val installed: Boolean = false,
    val canRollBack: Boolean = false,
)

class AgentServerViewModel(private val controller: LocalRuntimeController) : ViewModel() {
    private val dialogs = MutableStateFlow(false to false)
    private val app = controller.context.applicationContext as AndCodeApplication

    /**
     * The on-device server's parts show unless a remote server is the selected runtime; update once
     * installed, rollback once updated (both read from the runtime's files, off the main thread).
     */
    val uiState: StateFlow<AgentServerUiState> = combine(controller.state, dialogs, app.agentController.activeRuntime) { runtime, (update, rollback), active ->
        val installer = app.localRuntime.installer
        AgentServerUiState(runtime.status, update, rollback, active?.isRemote != true, installer.installedRuntime() != null,
            installer.binaryFile("opencode.rollback").isFile)
    }.flowOn(Dispatchers.IO).stateIn(viewModelScope, SharingStarted.Eagerly, AgentServerUiState(controller.state.value.status))

    fun start() = controller.start()
    fun stop() = controller.stop()
    fun restart() = controller.restart()
    fun checkForUpdate() = requestUpdate()
    fun requestUpdate() = dialogs.update { it.copy(first = true) }
    fun dismissUpdate() = dialogs.update { it.copy(first = false) }
    fun confirmUpdate() {
        dismissUpdate()
        controller.update()
    }
    fun requestRollback() = dialogs.update { it.copy(second = true) }
    fun dismissRollback() = dialogs.update { it.copy(second = false) }
    fun confirmRollback() {
        dismissRollback()
        controller.rollback()
    }
}
