/*
 * Implements one Function0 whose behaviour is picked by kind, reading up to three captured values
 * from first, second and third and casting them in each branch. Any kind other than 0, 1 and 2
 * runs the profile branch.
 */
package app.opencode.actions

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import app.chat.ChatOption
import app.files.HapticFeedbackHelper
import app.haptics.HapticType
import app.remote.RemoteClient
import app.runtime.ActionRunner
import app.runtime.AgentProfile
import app.settings2.AuthorizeJob
import app.settings2.RuntimeViewModel
import com.dalvaro.andcode.core.api.McpServer
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** No-argument callbacks; [kind] selects which behaviour runs on the captured values. */
@Suppress("UNCHECKED_CAST")
class VoidAction(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {

    /**
     * Builds the profile action, putting visibleState in second and selectedState in third to
     * match what that branch reads.
     */
    constructor(
        profile: AgentProfile,
        selectedState: MutableState<*>,
        visibleState: MutableState<*>
    ) : this(profile, visibleState, selectedState, 3)

    override fun invoke(): Any? = when (kind) {
        // Authorization starts only when a client can be created and auth is available but not
        // already running.
        2 -> run {
            val name = (second as McpServer).name
            val viewModel = first as RuntimeViewModel
            val onResult = third as Function1<*, *>
            val value = viewModel.clientProvider.invoke(viewModel.serverConfig) as RemoteClient?
            if (value != null) {
                val stateFlow = viewModel.state
                if (stateFlow.value.authAvailable && !stateFlow.value.authorizing) {
                    // Setting authorizing and clearing the old error before the launch means a
                    // second call while the job runs is ignored.
                    stateFlow.update { current -> current.copy(authError = null, authorizing = true) }
                    viewModel.viewModelScope.launch(
                        block = AuthorizeJob(value, name, onResult, viewModel, null)
                    )
                }
            }
        }
        0 -> run {
            (first as HapticFeedbackHelper).perform(HapticType.LONG_PRESS)
            ActionRunner.select(
                third as MutableState<ChatMessage?>,
                second as ChatMessage
            )
            Unit
        }
        1 -> run {
            (first as Function0<*>).invoke()
            (second as Function1<ChatOption, Any?>).invoke(third as ChatOption)
            Unit
        }
        else -> run {
            (third as MutableState<AgentProfile?>).value = first as AgentProfile
            (second as MutableState<Boolean>).value = true
        }
    }
}
