/*
 * Reads a state the app shell holds, as a function the route contents call on every pass: the
 * settings-voice page's model lists (kinds 3 and 4), the settings screen's and project pages'
 * settings (5), the OpenCode pages' agent catalogue (6) and the workspace page's runtime (2).
 * Every kind reads the state's current value; kind 4 gives the providers of the catalogue it holds.
 */
package app.chat

import androidx.compose.runtime.State
import app.sync.CatalogState

/** A list of models (or providers) the voice settings page shows, read when it composes. */
interface ModelListProvider : () -> Any?

/** The store the on-device speech models are kept in, as the voice settings page reaches it. */
interface ModelStore : () -> Any?

class StateFlowSource(private val state: State<*>, private val kind: Int) : ModelListProvider {
    // Kind 4 reads the catalogue state and gives its providers, the list the voice page shows.
    override fun invoke(): Any? = if (kind == 4) (state.value as CatalogState?)?.catalog?.all.orEmpty() else state.value
}
