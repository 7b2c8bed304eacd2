package settings

import com.dalvaro.andcode.testing.idleUntil
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import workspace.CodeViewerScreen
import workspace.CodeViewerViewModel
import workspace.FileActions
import workspace.WorkspaceViewModel

/** The connection and workspace pages, wired as their routes wire them, against the OpenCode server. */
@RunWith(RobolectricTestRunner::class)
class WorkspacePagesTest {
    companion object {
        @get:ClassRule @JvmStatic val server = OpenCodeServer()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun disconnectApp() = RuntimeLayerTest.disconnect(rule.activity.application as AndCodeApplication)

    private fun await(text: String) = idleUntil(30_000, { "no $text" }) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun connectionIsTestedAndSavedFromItsPage() {
        val app = rule.activity.application as AndCodeApplication
        val vm = app.newWorkspaceViewModel()
        var done = false
        rule.activity.setContent { MaterialTheme { ConnectionFormScreen(vm::checkHealth, { vm.saveConnection(it, true) }, {}, { done = true }) } }
        rule.onNodeWithText("Test").performClick()
        await("Enter the server address")
        rule.onNodeWithText("Name").performTextInput("dev server")
        rule.onNodeWithText("Address").performTextInput(server.baseUrl)
        rule.onNodeWithText("Test").performClick()
        await("Connected, OpenCode")
        rule.onNodeWithText("Save").performClick()
        assertTrue(done)
        assertEquals("dev server", app.agentController.activeRuntime.value?.name)
    }

    @Test
    fun fileIsOpenedFromTheExplorerEditedAndSaved() {
        val app = rule.activity.application as AndCodeApplication
        val profile = server.profile().copy(isLocal = true)
        RuntimeLayerTest.connect(app, profile)
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.canonicalPath
        val explorer = WorkspaceViewModel(runtime, dir, File(app.filesDir, "runtime/workspace"))
        rule.activity.setContent {
            var opened by remember { mutableStateOf<OpenCodeFileNode?>(null) }
            MaterialTheme {
                val file = opened
                if (file == null) {
                    val state by explorer.uiState.collectAsState()
                    // As FileOpenCallback does: a folder opens below, a file in the code viewer.
                    WorkspaceExplorerScreen(
                        state, {}, explorer::refresh, { if (it.type == "directory") explorer.open(it) else opened = it }, explorer::navigateUp,
                        explorer::updateSearch, explorer::refreshChanges, null, null, null, null, null, null, null, null, {}, {},
                        if (state.allowsFileActions) FileActions(explorer::localFile, explorer::delete) else null,
                    )
                } else {
                    val viewer = remember { CodeViewerViewModel(runtime, dir, file.path, explorer.localFile(file)) }
                    val state by viewer.uiState.collectAsState()
                    CodeViewerScreen(state, { opened = null }, "dark", viewer::startEditing, viewer::updateDraft, viewer::save, viewer::stopEditing)
                }
            }
        }
        await("src")
        rule.onNodeWithText("src").performClick()
        await("Main.kt")
        rule.onNodeWithText("Main.kt").performClick()
        await("println(\"hello\")")
        rule.onNodeWithText("Edit").performClick()
        await("Save")
        rule.onNodeWithText("fun main() = println(\"hello\")", substring = true).performTextClearance()
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("fun main() = println(\"saved\")\n")
        rule.onNodeWithText("Save").performClick()
        await("println(\"saved\")")
        // The save runs in the background: wait for the file, then compare.
        rule.waitUntil(30_000) { File(dir, "src/Main.kt").readText().contains("saved") }
        assertEquals("fun main() = println(\"saved\")\n", File(dir, "src/Main.kt").readText())
    }
}
