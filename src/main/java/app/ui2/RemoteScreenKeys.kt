/*
 * Static helpers of the app shell that its Java function objects call: save opens the navigation
 * drawer (after clearing the focus, which hides the keyboard), as the menu buttons of the settings
 * and schedule screens do; setKey and updateResult write a state.
 */
package app.ui2

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object RemoteScreenKeys {
    @JvmStatic
    fun save(saver: FocusManager, scope: CoroutineScope, drawerState: DrawerState) {
        saver.clearFocus()
        scope.launch { openSession(drawerState) }
    }

    @JvmStatic
    fun <T> setKey(state: MutableState<T>, value: T) {
        state.value = value
    }

    @JvmStatic
    fun <T> updateResult(state: MutableState<T>, value: T) {
        state.value = value
    }
}
