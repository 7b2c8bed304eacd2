/*
 * Shows the pending query message once in a snackbar, then clears it so it is not shown again.
 */
package app.schedule

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal class ClearQueryAction(private val step: SnackbarHostState, private val query: MutableState<String?>) {
    suspend fun invokeSuspend() {
        val value = query.value ?: return
        step.showSnackbar(value)
        query.value = null
    }
}
