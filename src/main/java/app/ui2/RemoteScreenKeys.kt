/*
 * Static helpers of the app shell that its Java function objects call: save opens the navigation
 * drawer (after clearing the focus, which hides the keyboard), as the menu buttons of the settings
 * and schedule screens do; setKey and updateResult write a state.
 */
package app.ui2

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.agent.Assistant
import app.screens.ScreenCallbacks
import com.dalvaro.andcode.AndCodeApplication
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object RemoteScreenKeys {
    @JvmStatic
    fun save(saver: FocusManager, scope: CoroutineScope, drawerState: DrawerState) {
        saver.clearFocus()
        scope.launch { openDrawer(drawerState) }
    }

    @JvmStatic
    fun <T> setKey(state: MutableState<T>, value: T) {
        state.value = value
    }

    @JvmStatic
    fun <T> updateResult(state: MutableState<T>, value: T) {
        state.value = value
    }

    /**
     * Opens a session in the chat: switches to its runtime when another one is selected, selects
     * the session, records it (id, title; a blank title falls back to the id) as the session to
     * open and shows the chat.
     */
    @JvmStatic
    fun openSession(
        application: AndCodeApplication,
        navController: NavHostController,
        selected: State<*>,
        sessionState: MutableState<*>,
        sessionId: String,
        title: String?,
        runtimeId: String?,
    ) {
        if (runtimeId != null && runtimeId != (selected.value as? Assistant)?.id) application.switchRuntime(runtimeId)
        application.sessionSelection().select(sessionId)
        @Suppress("UNCHECKED_CAST")
        (sessionState as MutableState<Pair<String, String>?>).value = sessionId to (title?.takeIf { it.isNotBlank() } ?: sessionId)
        navController.navigate("chat", ScreenCallbacks(19))
    }
}
