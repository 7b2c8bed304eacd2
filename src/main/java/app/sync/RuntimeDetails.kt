/*
 * The four reads runConnect makes of a runtime once it is healthy, each kept as its own Result so
 * one failure does not hide the others.
 */
package app.sync

import app.state.describeError
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.ProviderCatalog

class RuntimeDetails(
    val agents: Result<List<OpenCodeAgent>>,
    val catalog: Result<ProviderCatalog>,
    val commands: Result<List<OpenCodeCommand>>,
    val workspaces: Result<List<String>>,
) {
    /** The description of each failed read, in the order agents, catalog, commands, workspaces. */
    fun errorMessages(hostContext: StatusStrings): List<String> =
        listOf(agents, catalog, commands, workspaces).mapNotNull { result ->
            result.exceptionOrNull()?.let { describeError(it, hostContext.language()) }
        }
}
