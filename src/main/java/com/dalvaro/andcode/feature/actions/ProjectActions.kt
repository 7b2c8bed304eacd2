/*
 * Project actions: the named shell commands a workspace lists in .and-code/actions.json
 * ({"actions": [{"name": ..., "command": ...}]}), run in the workspace's folder one at a time.
 * The chat's actions view model holds the folder, the action running and the last run (Dummy is
 * the status of a run on its way); FileActions finds a workspace's folder.
 */
package com.dalvaro.andcode.feature.actions

import androidx.lifecycle.ViewModel
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class ProjectAction(val name: String, val command: String)

/** The actions of an actions.json text; a text that is not such a file throws. */
class ActionsFile(text: String) {
    val actions: List<ProjectAction> = Json.parseToJsonElement(text).jsonObject.getValue("actions").jsonArray.map {
        val entry = it.jsonObject
        ProjectAction(entry.getValue("name").jsonPrimitive.content, entry.getValue("command").jsonPrimitive.content)
    }
}

enum class ActionKind { Dummy, Succeeded, Failed }

data class ActionRun(val action: ProjectAction, val status: ActionKind, val output: String = "")

data class ChatActionsState(
    val directory: String? = null,
    val runningAction: ProjectAction? = null,
    val lastRun: ActionRun? = null,
)

/** [runner] runs a command in a folder and gives its exit code and output. */
class ChatActionsViewModel(internal val runner: (File, String) -> Pair<Int, String>) : ViewModel() {
    internal val state = MutableStateFlow(ChatActionsState())
    val uiState: StateFlow<ChatActionsState> = state.asStateFlow()
}

class ActionRunJob(
    private val action: ProjectAction,
    private val vm: ChatActionsViewModel,
    private val directory: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.state.update { it.copy(runningAction = action, lastRun = ActionRun(action, ActionKind.Dummy)) }
        val run = try {
            val (code, output) = withContext(Dispatchers.IO) { vm.runner(File(directory), action.command) }
            ActionRun(action, if (code == 0) ActionKind.Succeeded else ActionKind.Failed, output)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ActionRun(action, ActionKind.Failed, e.message ?: e.toString())
        }
        vm.state.update { it.copy(runningAction = null, lastRun = run) }
    }
}

/** Finds the folder on this device that holds a workspace's files, or null. */
class FileActions(private val roots: (String) -> File?) {
    fun resolveRoot(directory: String): File? = roots(directory)
}
