/*
 * Reads a Boolean MutableState, as BackNavigationAction's last case does through isSet.
 */
package screens

import androidx.compose.runtime.MutableState

object StateFlags {
    /** The state's current value. */
    @JvmStatic
    fun isSet(state: MutableState<Boolean>): Boolean = state.value
}
