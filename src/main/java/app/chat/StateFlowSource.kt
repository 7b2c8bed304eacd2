/*
 * Reads a state the app shell holds, as a function the route contents call on every pass: the
 * settings-voice page's model lists (kinds 3 and 4), the settings screen's and project pages'
 * settings (5), the OpenCode pages' agent catalogue (6) and the workspace page's runtime (2).
 * Every kind reads the state's current value.
 */
package app.chat

import androidx.compose.runtime.State

/** A list of models (or providers) the voice settings page shows, read when it composes. */
interface ModelListProvider : () -> Any?

/** The store the on-device speech models are kept in, as the voice settings page reaches it. */
interface ModelStore : () -> Any?

class StateFlowSource(private val state: State<*>, private val kind: Int) : ModelListProvider {
    override fun invoke(): Any? = state.value
}
