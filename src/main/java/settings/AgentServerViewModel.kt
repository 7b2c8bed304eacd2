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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

data class AgentServerUiState(val status: RuntimeStatus, val confirmUpdate: Boolean = false, val confirmRollback: Boolean = false)

class AgentServerViewModel(private val controller: LocalRuntimeController) : ViewModel() {
    private val dialogs = MutableStateFlow(false to false)

    val uiState: StateFlow<AgentServerUiState> = combine(controller.state, dialogs) { runtime, (update, rollback) ->
        AgentServerUiState(runtime.status, update, rollback)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, AgentServerUiState(controller.state.value.status))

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
