/*
 * Each invocation launches a new ConnectionTestJob in the given scope with the action, state and
 * context, and returns without waiting for it.
 */
package app.adb.discovery

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConnectionTestReference(private val scope: CoroutineScope, private val action: (Any?, Any?) -> Any?, private val state: MutableState<Any?>, private val context: Context) : () -> Unit {
    override fun invoke() {
        scope.launch(
            block = ConnectionTestJob(action, state, context),
        )
    }
}
