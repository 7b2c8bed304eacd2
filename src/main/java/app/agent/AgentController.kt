/*
 * The runtimes the app can talk to and the one selected: a RemoteOpenCodeRuntime for every saved
 * connection, then the on-device runtime, then the CLI agent backends. The active runtime is the
 * one whose id is the stored selection; with no selection, or one that names no runtime, there is
 * none. Sync, chat and settings follow activeRuntime.
 */
package app.agent

import app.runtime.AgentRuntime
import app.runtime.ProviderKind
import app.runtime.RemoteOpenCodeRuntime
import com.dalvaro.andcode.data.connection.ConnectionProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AgentController(
    val settings: AgentSettings,
    private val localRuntime: AgentRuntime?,
    private val backends: List<AgentRuntime>,
) {
    /** One runtime per connection, kept while its profile is unchanged so its client is reused. */
    private val remotes = HashMap<String, RemoteOpenCodeRuntime>()
    private val runtimesState = MutableStateFlow<List<AgentRuntime>>(emptyList())
    private val activeState = MutableStateFlow<AgentRuntime?>(null)
    val profilesState = MutableStateFlow<List<ConnectionProfile>>(emptyList())
    val runtimes: StateFlow<List<AgentRuntime>> = runtimesState.asStateFlow()
    val activeRuntime: StateFlow<AgentRuntime?> = activeState.asStateFlow()

    /** The active runtime, as the settings' runtime selection (onRegistrySelect) reads it. */
    val current: StateFlow<AgentRuntime?> get() = activeRuntime

    /** The names StringActionHandler kind 3 reads: the stored choice, the profiles and the selected one. */
    val store: AgentSettings get() = settings
    val profiles: MutableStateFlow<List<ConnectionProfile>> get() = profilesState
    val selectedProfile = MutableStateFlow<ConnectionProfile?>(null)

    /** The active runtime, as StringActionHandler kind 1 reads it (activeConnection.state). */
    val activeConnection = ActiveConnection(activeRuntime)

    class ActiveConnection(val state: StateFlow<AgentRuntime?>)

    fun findSelected(profiles: List<ConnectionProfile>): ConnectionProfile? =
        settings.selectedId()?.let { id -> profiles.firstOrNull { it.id == id } }

    init {
        reload()
    }

    fun currentProfiles(): List<ConnectionProfile> = settings.profiles()

    /** Re-reads the connections and the selection after either was stored. */
    fun reload() {
        val profiles = currentProfiles()
        profilesState.value = profiles
        selectedProfile.value = findSelected(profiles)
        val remoteRuntimes = synchronized(remotes) {
            remotes.keys.retainAll(profiles.map { it.id }.toSet())
            profiles.map { profile ->
                remotes[profile.id]?.takeIf { it.profile == profile }
                    ?: RemoteOpenCodeRuntime(profile).also { remotes[profile.id] = it }
            }
        }
        runtimesState.value = remoteRuntimes + listOfNotNull(localRuntime) + backends
        val selected = settings.selectedId()
        activeState.value = runtimesState.value.firstOrNull { it.id == selected }
    }

    /** Stores [id] as the selection and makes its runtime the active one. */
    fun select(id: String?) {
        settings.select(id)
        reload()
    }

    /** The runtime with this id, if it is one of [runtimes]. */
    fun maybeRuntime(id: String): AgentRuntime? = runtimes.value.firstOrNull { it.id == id }

    fun find(kind: ProviderKind): AgentRuntime? = runtimes.value.firstOrNull { it.kind == kind }
}
