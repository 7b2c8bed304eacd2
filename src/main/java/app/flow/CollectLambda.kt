/*
 * Collects a snapshot flow of owner's value into a kind-0 ScopeCollector, and ends the input session
 * of state however collection ends.
 */
package app.flow

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import kotlinx.coroutines.CoroutineScope

class CollectLambda(
    val state: TextInputSessionState,
    val owner: MutableState<*>,
    val source: TextInputService,
    val target: MutableState<TextFieldValue>,
    val collector: ImeOptions,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The arguments shift by one slot to match the casts in the kind-0 branch.
            snapshotFlow { owner.value }.collect(ScopeCollector(state, source, target, collector, 0))
        } finally {
            TextInputSessionState.endInput(state)
        }
    }
}
