/*
 * The archive against the real OpenCode server: the archived sessions of the app's runtimes are
 * listed, and checked ones are restored or deleted in bulk through the archive route's callbacks
 * (ActionFunctionAdapter kinds 5 and 6: the view model's runBulkAction, BulkActionStep 1 restores, 0 deletes).
 */
package app.opencode.actions

import androidx.compose.runtime.collectAsState
import app.ui2.ActionFunctionAdapter
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveTest : ServerScreenTest() {

    @Test fun restoresAndDeletesArchivedSessionsInBulk() {
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.absolutePath
        val (keep, drop) = runBlocking {
            listOf("archived keep", "archived drop").map { runtime.createSession(it, dir).also { s -> runtime.archiveSession(s.id) } }
        }
        val refreshed = mutableListOf<Any?>()
        val vm = SessionListViewModel({ app.agentController.runtimes.value }, { refreshed += it }, { (it as Throwable).message })
        compose.setContent {
            ArchiveScreen(vm.uiState.collectAsState().value, ActionFunctionAdapter(5, vm) as (Collection<String>) -> Unit,
                ActionFunctionAdapter(6, vm) as (Collection<String>) -> Unit, {}, {})
        }
        await { vm.uiState.value.sessions.size >= 2 && !vm.uiState.value.isLoading }

        compose.onNodeWithText("archived keep").performClick()
        compose.onNodeWithText("Restore").performClick()
        await { vm.uiState.value.sessions.none { it.session.id == keep.id } && !vm.uiState.value.isExtractingIcon }
        assertTrue(runBlocking { runtime.sessions(dir) }.any { it.id == keep.id })

        compose.onNodeWithText("archived drop").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onAllNodesWithText("Delete")[1].performClick()
        await { vm.uiState.value.sessions.none { it.session.id == drop.id } && !vm.uiState.value.isExtractingIcon }
        assertFalse(runBlocking { runtime.sessions(dir) + runtime.archivedSessions(dir) }.any { it.id == drop.id })
        assertEquals(2, refreshed.size)
    }
}
