/*
 * Project actions: the named shell commands a workspace lists in .and-code/actions.json
 * ({"actions": [{"name": ..., "command": ...}]}), run in the workspace's folder one at a time.
 * The chat's actions view model holds the folder, the action running and the last run (Dummy is
 * the status of a run on its way); FileActions finds a workspace's folder.
 * The chat shows them (ProjectActionsBar): the saved actions of the settings (an actions.json text)
 * and the workspace's own, for a workspace whose folder is on this device; a tap runs one there
 * with sh and the last run's output shows.
 */
package com.dalvaro.andcode.feature.actions

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import app.runtime.ProcessRunner
import app.ui2.ActionFunctionAdapter
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import workspace.WorkspaceFiles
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

/** Runs [command] with sh in [dir]: its exit code and what it wrote (standard output and error). */
internal fun runInFolder(dir: File, command: String): Pair<Int, String> {
    val process = ProcessRunner.configure(ProcessBuilder("sh", "-c", command).directory(dir).redirectErrorStream(true)).start()
    val output = process.inputStream.bufferedReader().use { it.readText() }
    return process.waitFor() to output
}

/** The project actions of the chat's workspace [directory] ([workspaceHostDir]: the on-device runtime's workspace folder). */
@Composable
fun ProjectActionsBar(application: AndCodeApplication, directory: String?, workspaceHostDir: File) {
    val runtime = application.agentController.activeRuntime.collectAsState().value
    val vm = viewModel { ChatActionsViewModel(::runInFolder) }
    val files = remember(runtime) { FileActions { dir -> runtime?.let { WorkspaceFiles.hostFile(it, dir, workspaceHostDir) } } }
    val saved = application.settingsRepository.settings.collectAsState().value.globalProjectActions
    val root = directory?.let(files::resolveRoot)
    LaunchedEffect(root) { vm.state.update { it.copy(directory = root?.path) } }
    val actions = produceState(emptyList<ProjectAction>(), root, saved) {
        value = withContext(Dispatchers.IO) {
            if (root == null) return@withContext emptyList()
            runCatching { ActionsFile(saved).actions }.getOrDefault(emptyList()) +
                (ActionFunctionAdapter(28, files)(directory) as ActionsFile?)?.actions.orEmpty()
        }
    }.value
    if (actions.isEmpty()) return
    val state = vm.uiState.collectAsState().value
    val run = ActionFunctionAdapter(21, vm)
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        actions.forEach { action ->
            AssistChip({ run(action) }, { Text(action.name) }, Modifier.testTag("project-action-" + action.name), enabled = state.runningAction == null)
        }
    }
    state.lastRun?.takeIf { it.status != ActionKind.Dummy }?.let {
        Text(it.output, Modifier.padding(horizontal = 12.dp).testTag("project-action-output"), maxLines = 6, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall, color = if (it.status == ActionKind.Failed) MaterialTheme.colorScheme.error else Color.Unspecified)
    }
}
