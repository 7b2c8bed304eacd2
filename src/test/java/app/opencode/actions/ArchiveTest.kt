/*
 * The archive of the running app (MainActivity, drawer link) against the real OpenCode server: the
 * archived sessions of the app's runtimes are listed (the on-device runtime's failure is no error
 * while the server answered), and checked ones are restored or deleted in bulk (delete after its
 * confirmation); a restored one is back in the drawer.
 */
package app.opencode.actions

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveTest : ServerScreenTest() {
    /** Whether the archive lists the session [id] titled [title] (the drawer's row aside). */
    private fun archived(title: String, id: String) =
        compose.onAllNodes(hasText(title, substring = true) and hasTestTag("drawer-session-$id").not()).fetchSemanticsNodes().isNotEmpty()

    @Test fun restoresAndDeletesArchivedSessionsInBulk() {
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.absolutePath
        val (keep, drop) = runBlocking {
            listOf("archived keep", "archived drop").map { runtime.createSession(it, dir).also { s -> runtime.archiveSession(s.id) } }
        }
        openPlace("Archive")
        await { shows("archived keep") && shows("archived drop") }
        // The on-device runtime (not running) answers nothing, the server did: no error.
        assertFalse(shows("The local runtime is not running"))

        compose.onNodeWithText("archived keep").performClick()
        compose.onNodeWithText("Restore").performClick()
        // The restored chat is back in the drawer (composed behind the archive).
        await { !archived("archived keep", keep.id) && shownTag("drawer-session-${keep.id}") && runBlocking { runtime.sessions(dir) }.any { it.id == keep.id } }

        compose.onNodeWithText("archived drop").performClick()
        compose.onNodeWithText("Delete").performClick()
        await { compose.onAllNodesWithText("Delete").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Delete")[1].performClick()
        await { !shows("archived drop") && runBlocking { runtime.sessions(dir) + runtime.archivedSessions(dir) }.none { it.id == drop.id } }
    }
}
