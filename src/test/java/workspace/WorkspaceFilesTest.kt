/*
 * Two Robolectric tests drive a workspace through the OpenCode server started once for the class.
 * Each test selects a connection profile, builds a WorkspaceViewModel on the server's directory
 * and polls its uiState with await, because listing, search, loading and saving all finish
 * asynchronously. The local run opens src, searches, edits src/Main.kt through a
 * CodeViewerViewModel, and checks the file on disk and the reported change and diff. The remote
 * run checks that file actions, the local file and editing are all withheld.
 */
package workspace

import com.dalvaro.andcode.testing.idleUntil
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A workspace browsed, searched, read, edited, saved and diffed through the selected runtime (the OpenCode server). */
@RunWith(RobolectricTestRunner::class)
class WorkspaceFilesTest {
    companion object {
        /**
         * One server is shared by both tests; they expect its directory to hold src/Main.kt
         * containing "hello" and a README.md at the root.
         */
        @get:ClassRule @JvmStatic val server = OpenCodeServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private val hostDir = File(app.filesDir, "runtime/workspace")

    /** Stores [profile] as the only connection and selects it, as the connection screen does. */
    private fun select(profile: ConnectionProfile) = RuntimeLayerTest.connect(app, profile).let { app.agentController.activeRuntime.value!! }

    /**
     * Disconnecting after every test leaves no connection selected when the next test calls
     * select.
     */
    @After fun disconnectApp() = RuntimeLayerTest.disconnect(app)

    /**
     * Polls done for up to 30 seconds; on timeout the message is "no " plus what, followed by the
     * value state() returns, which is null by default.
     */
    private fun await(what: String, state: () -> Any? = { null }, done: () -> Boolean) =
        idleUntil(30_000, { "no $what: ${state()}" }, done = done)

    @Test
    fun fileIsBrowsedReadEditedSavedAndItsChangeShown() {
        // The server runs on this device, so its files are this device's and can be edited.
        val runtime = select(server.profile().copy(isLocal = true))
        val dir = server.directory.canonicalPath
        val explorer = WorkspaceViewModel(runtime, dir, hostDir)
        await("listing") { explorer.uiState.value.nodes.isNotEmpty() }
        assertTrue(explorer.uiState.value.allowsFileActions)
        assertEquals("directory", explorer.uiState.value.nodes.first().type)
        explorer.open(explorer.uiState.value.nodes.single { it.name == "src" })
        await("src") { explorer.uiState.value.nodes.any { it.name == "Main.kt" } }
        val main = explorer.uiState.value.nodes.single { it.name == "Main.kt" }
        // The query has spaces around it, yet src/Main.kt must still appear among the file
        // matches.
        explorer.updateSearch(" Main ")
        await("search", { explorer.uiState.value }) { explorer.uiState.value.searchCompleted }
        assertTrue("src/Main.kt" in explorer.uiState.value.fileMatches)

        // For this local runtime the explorer supplies a local file for Main.kt; in the remote
        // test localFile returns null.
        val viewer = CodeViewerViewModel(runtime, dir, main.path, explorer.localFile(main))
        await("text") { viewer.uiState.value.content != null }
        assertTrue(viewer.uiState.value.content!!.contains("hello"))
        viewer.startEditing()
        await("editing") { viewer.uiState.value.isEditing }
        viewer.updateDraft("fun main() = println(\"edited\")\n")
        // The wait watches the viewer's reloaded content, and only then is the file on disk read
        // to confirm the save.
        viewer.save()
        await("saved") { viewer.uiState.value.content?.contains("edited") == true }
        assertEquals("fun main() = println(\"edited\")\n", File(dir, "src/Main.kt").readText())

        // Changes are only checked after refreshChanges; exactly one path is expected, and its
        // patch must contain the added line.
        explorer.refreshChanges()
        await("changes") { explorer.uiState.value.changes.isNotEmpty() }
        assertEquals(listOf("src/Main.kt"), explorer.uiState.value.changes.map { it.path })
        assertTrue(explorer.uiState.value.diff.single().patch.orEmpty().contains("+fun main() = println(\"edited\")"))
        explorer.navigateUp()
        await("root") { explorer.uiState.value.nodes.any { it.name == "src" } }
    }

    @Test
    fun remoteFilesAreReadButNotEdited() {
        // Unlike the first test, the profile is not marked local.
        val runtime = select(server.profile())
        val explorer = WorkspaceViewModel(runtime, server.directory.canonicalPath, hostDir)
        await("listing") { explorer.uiState.value.nodes.isNotEmpty() }
        assertFalse(explorer.uiState.value.allowsFileActions)
        val readme = explorer.uiState.value.nodes.single { it.name == "README.md" }
        assertNull(explorer.localFile(readme))
        val viewer = CodeViewerViewModel(runtime, server.directory.canonicalPath, readme.path, explorer.localFile(readme))
        await("text") { viewer.uiState.value.content != null }
        viewer.startEditing()
        assertFalse(viewer.uiState.value.isEditing || viewer.uiState.value.isAvailable)
    }
}
