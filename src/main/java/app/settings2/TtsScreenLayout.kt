/*
 * Pieces of the voice settings page; here the setter of its "active" flag, which FlagSetter uses.
 */
package app.settings2

import androidx.compose.runtime.MutableState

object TtsScreenLayout {
    @JvmStatic
    fun setActive(state: MutableState<Boolean>, active: Boolean) {
        state.value = active
    }
}
