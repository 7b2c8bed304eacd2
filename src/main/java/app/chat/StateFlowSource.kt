/*
 * Reads a state the app shell holds, as a function the route contents call on every pass: the
 * settings-voice page's model lists (kinds 3 and 4), the settings screen's and project pages'
 * settings (5), the OpenCode pages' agent catalogue (6) and the workspace page's runtime (2).
 * Every kind reads the state's current value; kind 4 gives the providers of the catalogue it holds.
 */
package app.chat

import androidx.compose.runtime.State
import agents.AgentCatalog
import app.sync.CatalogState
import com.dalvaro.andcode.core.api.selectablePrimaryAgents

/** A list of models (or providers) the voice settings page shows, read when it composes. */
interface ModelListProvider : () -> Any?

/** The store the on-device speech models are kept in, as the voice settings page reaches it. */
interface ModelStore : () -> Any?

class StateFlowSource(private val state: State<*>, private val kind: Int) : ModelListProvider {
    // Kind 4 reads the catalogue state and gives its providers, the list the voice page shows.
    // Kind 6 gives the catalogue's selectable agents (the selection is the stored agent, which the
    // agent page reads from the settings).
    override fun invoke(): Any? = when (kind) {
        4 -> (state.value as CatalogState?)?.catalog?.all.orEmpty()
        6 -> AgentCatalog(selectablePrimaryAgents((state.value as CatalogState?)?.agents.orEmpty()).map { AgentCatalog.Option(it.name, it.description) }, null)
        else -> state.value
    }
}
