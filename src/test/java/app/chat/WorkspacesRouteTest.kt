/*
 * The workspaces page of the running app (Menu -> Workspaces): a saved folder removed there is taken
 * off the saved list and the page. (A folder picked there opens the workspace page: ImportWorkspaceTest.)
 */
package app.chat

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.dalvaro.andcode.testing.ServerScreenTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspacesRouteTest : ServerScreenTest() {
    @Test
    fun aRemovedFolderLeavesTheList() {
        app.settings.selectedServers = listOf("/workspace/app", "/workspace/old")
        openPlace("Workspaces")
        compose.onNodeWithTag("workspace-remove-/workspace/old").performClick()
        await { !shownTag("workspace-remove-/workspace/old") }
        assertEquals(listOf("/workspace/app"), app.settings.selectedServers)
    }
}
