/*
 * The "workspaces" route as AppNavGraph registers it: the saved folders of the workspace view
 * model; picking one puts it in the workspace state (StateSetter kind 11) and the selection (kind
 * 28) and opens the workspace page; removing one takes it off the saved list.
 */
package app.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.adb.discovery.StateSetter
import app.remote.RemoteState
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.testing.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspacesRouteTest {
    private val compose = createComposeRule()

    @get:Rule val host: RuleChain = ComposeHost.around(compose)

    @Test
    fun aPickedFolderOpensTheWorkspacePageAndARemovedOneLeavesTheList() {
        val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
        val vm = app.newWorkspaceViewModel()
        vm.addServer("/workspace/app")
        vm.addServer("/workspace/old")
        val workspace = mutableStateOf<Any?>(null)
        val selection = mutableStateOf<Any?>(null)
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "workspaces") {
                val route = ArchiveOrWorkspacesRouteContent(vm, StateSetter(workspace, 11), nav, {}, StateSetter(selection, 28))
                composable("workspaces") { route(this, it, currentComposer, 0) }
                composable("workspace-detail") { Text("detail") }
            }
        }
        compose.onNodeWithTag("workspace-remove-/workspace/old").performClick()
        compose.waitForIdle()
        assertEquals(listOf("/workspace/app"), app.settings.selectedServers)
        compose.onNodeWithText("app").performClick()
        compose.onNodeWithText("detail").assertExists()
        assertEquals(RemoteState("/workspace/app"), workspace.value)
        assertEquals("/workspace/app", selection.value)
    }
}
