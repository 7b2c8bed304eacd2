/*
 * The server info page's state: the selected runtime's health (with its version), the names of its
 * agents, commands and skills, loading and the error, its configuration as formatted JSON (where
 * the runtime serves its configuration), and whether that is served.
 */
package app.settings2

import com.dalvaro.andcode.core.api.OpenCodeHealth

data class ServerInfoUiState(
    val health: OpenCodeHealth?,
    val agents: List<String>,
    val commands: List<String>,
    val skills: List<String>,
    val isLoading: Boolean,
    val error: String?,
    val config: String?,
    val isRefreshing: Boolean,
    val configExpanded: Boolean,
    val configAvailable: Boolean,
) {
    fun withoutError(): ServerInfoUiState = copy(error = null)
}

/**
 * Fills the page from [runtime]: health, agents, commands, skills, and with [configEnabled] its
 * configuration; a failure becomes the page's error.
 */
class RefreshTask(
    private val viewModel: ScreenViewModel,
    private val configEnabled: Boolean,
    private val runtime: app.runtime.AgentRuntime,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val state = viewModel.mutableState
        state.value = state.value.copy(isLoading = true, configAvailable = configEnabled)
        runCatching {
            state.value = state.value.copy(
                health = runtime.health(),
                agents = runtime.agents().map { it.name },
                commands = runtime.commands().map { it.name },
                skills = runtime.skills().map { it.name },
                config = if (configEnabled) viewModel.format.encodeToString(kotlinx.serialization.json.JsonObject.serializer(), runtime.config()) else null,
            )
        }.onFailure { e -> state.value = state.value.copy(error = e.message ?: e.toString()) }
        state.value = state.value.copy(isLoading = false)
    }
}
