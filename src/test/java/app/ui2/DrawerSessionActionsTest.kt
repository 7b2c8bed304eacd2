/*
 * The rules of the drawer's archive and delete (drawerSessionTracker) against the real OpenCode
 * server: while a session's confirmation snackbar waits, another request for the same session is
 * dropped, and a snackbar left unanswered changes nothing. (Confirmed archive and delete: DrawerTest.)
 */
package app.ui2

import android.os.Looper
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.sessions.SessionViewModel
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.testing.ComposeHost
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerSessionActionsTest {
    companion object {
        val server = OpenCodeServer()

        @BeforeClass @JvmStatic fun start() = server.start()

        @AfterClass @JvmStatic fun stop() = server.close()
    }

    private val compose = createComposeRule()

    @get:Rule val host: RuleChain = ComposeHost.around(compose)

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    private fun await(condition: () -> Boolean) = compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test fun anUnansweredSnackbarChangesNothingAndAnIdRunsOnceAtATime() {
        RuntimeLayerTest.connect(app, server.profile())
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
