/*
 * The drawer's archive and delete against the real OpenCode server: the confirmation snackbar
 * (confirmDialog) asks first, "Yes" archives or deletes the session on the runtimes
 * (launchAllProbes) and the drawer's session list (SessionViewModel, reloaded by LaunchTask) loses
 * it; a snackbar left unanswered changes nothing.
 */
package app.ui2

import android.os.Looper
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import app.sessions.LaunchTask
import app.sessions.SessionViewModel
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.testing.ComposeHost
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertFalse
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

    @Test fun archivesAndDeletesAfterTheConfirmationSnackbar() {
        RuntimeLayerTest.connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.absolutePath
        val (archived, deleted) = runBlocking { listOf("to archive", "to delete").map { runtime.createSession(it, dir) } }
        val sessions = SessionViewModel(runtimeSessionRefLoader(app))
        val reload = { sessions.job?.cancel(); sessions.job = sessions.viewModelScope.launch(block = LaunchTask(sessions, null)) }
        reload()
        val snackbar = SnackbarHostState()
        val failures = mutableListOf<String>()
        val tracker = drawerSessionTracker(MainScope(), snackbar, app, { app.agentController.runtimes.value }, sessions.sessions, reload) { failures += it }
        compose.setContent { SnackbarHost(snackbar) }
        await { sessions.sessions.value.any { it.session.id == archived.id } }

        tracker.submit(archived.id, WakeEvent.ARCHIVE)
        await { snackbar.currentSnackbarData != null }
        compose.onNodeWithText("Archive this chat?").assertExists()
        compose.onNodeWithText("Yes").performClick()
        await { tracker.pendingIds.value.isEmpty() }
        assertTrue(runBlocking { runtime.archivedSessions(dir) }.any { it.id == archived.id })
        assertTrue(sessions.sessions.value.none { it.session.id == archived.id })

        tracker.submit(deleted.id, WakeEvent.DELETE)
        await { snackbar.currentSnackbarData != null }
        snackbar.currentSnackbarData!!.dismiss()
        await { tracker.pendingIds.value.isEmpty() }
        assertTrue(runBlocking { runtime.sessions(dir) }.any { it.id == deleted.id })

        tracker.submit(deleted.id, WakeEvent.DELETE)
        await { snackbar.currentSnackbarData != null }
        compose.onNodeWithText("Delete this chat for good?").assertExists()
        compose.onNodeWithText("Yes").performClick()
        await { tracker.pendingIds.value.isEmpty() }
        assertFalse(runBlocking { runtime.sessions(dir) + runtime.archivedSessions(dir) }.any { it.id == deleted.id })
        assertTrue(failures.toString(), failures.isEmpty())
    }
}
