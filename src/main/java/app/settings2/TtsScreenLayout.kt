/*
 * Pieces of the voice settings page; here the setter of its "active" flag, which FlagSetter uses.
 */
package app.settings2

import androidx.compose.runtime.MutableState

object TtsScreenLayout {
    /** A Json set up by [configure] (the server info page's: lenient, unknown keys ignored). */
    @JvmStatic
    fun createFormat(configure: (kotlinx.serialization.json.JsonBuilder) -> Unit): kotlinx.serialization.json.Json =
        kotlinx.serialization.json.Json { configure(this) }

    @JvmStatic
    fun setActive(state: MutableState<Boolean>, active: Boolean) {
        state.value = active
    }
}
