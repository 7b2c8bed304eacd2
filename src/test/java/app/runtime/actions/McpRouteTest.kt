package app.runtime.actions

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.runtime.ProviderKind
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp")
class McpRouteTest : ServerScreenTest() {
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun serversAreAddedEditedConnectedAndRemovedOnTheMcpPage() {
        val runtime = app.serverManager().find(ProviderKind.OPEN_CODE)!!
        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("MCP servers").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Add MCP server").performClick()
        compose.onNodeWithText("Name").performTextInput("docs")
        compose.onNodeWithText("Command (local server)").performTextInput("true")
        compose.onNodeWithText("Add").performClick()
        await { shown("docs") }
        fun server() = runBlocking { runtime.mcpServers() }.single { it.name == "docs" }

        // Edit: the form comes filled with the server; saving adds it again under its name.
        compose.onNodeWithText("Details").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Command (local server)").performTextReplacement("cat")
        compose.onNodeWithText("Save").performClick()
        await { !shown("Edit MCP server") && shown("docs") }

        // The page's action button connects the server (it stays listed with the runtime's status).
        val button = listOf("Connect", "Disconnect", "Enable").first { shown(it) }
        compose.onNodeWithText(button).performClick()
        await { server().status != null }

        // Remove asks first; the server is then disconnected and gone from the running server.
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("Remove docs?").assertExists()
        compose.onAllNodesWithText("Remove")[1].performClick()
        await { runBlocking { runtime.mcpServers() }.none { it.name == "docs" } && !shown("Remove docs?") }
    }
}
