/*
 * Merges the android control state and the chat runtime state into one pair and writes every
 * combined update into the given Compose state, suspending while it collects.
 */
package app.bridge

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine

suspend fun CoroutineScope.appStartup(
    application: AndCodeApplication?,
    context: Context,
    scope: MutableState<Any?>,
) {
    // Returns at once when no application is given, so nothing is collected.
    val app = application ?: return
    val ac = app.androidControl()
    val chatRuntime = app.chatRuntime()
    combine(ac.state, chatRuntime.state) { controlState, runtimeState ->
        controlState to runtimeState
    }.collect { combined ->
        scope.value = combined
    }
}
