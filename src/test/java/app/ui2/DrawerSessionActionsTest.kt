/*
 * The rules of the drawer's archive and delete (drawerSessionTracker) in the running app against
 * the real OpenCode server: while a session's confirmation snackbar waits, another request for the
 * same session is dropped, and a snackbar left unanswered (put aside by the next request) changes
 * nothing. (Confirmed archive and delete: DrawerTest.)
 */
package app.ui2

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerSessionActionsTest : ServerScreenTest() {

    private fun ask(id: String, action: String) {
        compose.onNode(hasContentDescription("Chat menu") and hasAnyAncestor(hasTestTag("drawer-session-$id"))).performClick()
        compose.onNode(hasText(action) and hasAnyAncestor(isPopup())).performClick()
    }

    @Test fun anUnansweredSnackbarChangesNothingAndAnIdRunsOnceAtATime() {
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.absolutePath
        val (kept, other) = runBlocking { listOf(runtime.createSession("to keep", dir), runtime.createSession("other", dir)) }
        compose.activityRule.scenario.recreate()
        openDrawer()
        await { shownTag("drawer-session-${kept.id}") && shownTag("drawer-session-${other.id}") }

        ask(kept.id, "Delete")
        await { shows("Delete this chat for good?") }
        ask(kept.id, "Archive")
        compose.waitForIdle()
        compose.onNodeWithText("Archive this chat?").assertDoesNotExist()
        ask(other.id, "Archive")
        await { shows("Archive this chat?") && !shows("Delete this chat for good?") }
        assertTrue(runBlocking { runtime.sessions(dir) }.any { it.id == kept.id })
    }
}
