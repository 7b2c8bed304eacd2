/*
 * The rules of the drawer's archive and delete (drawerSessionTracker) against the real OpenCode
 * server: while a session's confirmation snackbar waits, another request for the same session is
 * dropped, and a snackbar left unanswered changes nothing. (Confirmed archive and delete: DrawerTest.)
 */
package app.ui2

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.onNodeWithText
import app.sessions.SessionViewModel
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerSessionActionsTest : ServerScreenTest() {

    @Test fun anUnansweredSnackbarChangesNothingAndAnIdRunsOnceAtATime() {
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.absolutePath
        val kept = runBlocking { runtime.createSession("to keep", dir) }
        val sessions = SessionViewModel(runtimeSessionRefLoader(app))
        val snackbar = SnackbarHostState()
        var refreshed = 0
        val tracker = drawerSessionTracker(MainScope(), snackbar, app, { app.agentController.runtimes.value }, sessions.sessions,
            { refreshed++ }) {}
        compose.setContent { SnackbarHost(snackbar) }

        tracker.submit(kept.id, WakeEvent.DELETE)
        tracker.submit(kept.id, WakeEvent.ARCHIVE)
        await { snackbar.currentSnackbarData != null }
        compose.onNodeWithText("Delete this chat for good?").assertExists()
        compose.onNodeWithText("Archive this chat?").assertDoesNotExist()
        snackbar.currentSnackbarData!!.dismiss()
        await { tracker.pendingIds.value.isEmpty() }
        assertTrue(runBlocking { runtime.sessions(dir) }.any { it.id == kept.id })
        assertEquals(0, refreshed)
    }
}
