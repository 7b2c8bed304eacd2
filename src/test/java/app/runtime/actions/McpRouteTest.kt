package app.runtime.actions

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.runtime.ProviderKind
import com.dalvaro.andcode.testing.OpenCodeServer
import com.dalvaro.andcode.testing.ServerScreenTest
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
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

        // A second server, a real one (Claude Code's MCP server), added on the page too.
        ProcessBuilder(File(OpenCodeServer.STUBS, "agents/install.sh").path, "--if-absent").redirectErrorStream(true).start().waitFor()
        compose.onNodeWithContentDescription("Add MCP server").performClick()
        compose.onNodeWithText("Name").performTextInput("claude")
        compose.onNodeWithText("Command (local server)").performTextInput("${OpenCodeServer.STUBS}/agents/node_modules/.bin/claude mcp serve")
        compose.onNodeWithText("Add").performClick()
        await { shown("claude") }

        // Remove asks first; the server is then turned off in the server's config (OpenCode keeps
        // its entry, disabled), and once the server reloads the other one stays, connected.
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("Remove docs?").assertExists()
        compose.onAllNodesWithText("Remove")[1].performClick()
        await { !shown("Remove docs?") && runBlocking { runtime.config() }["mcp"]?.jsonObject?.get("docs")?.jsonObject?.get("enabled")?.toString() == "false" }
        await { server().status == "disabled" && shown("claude") && runBlocking { runtime.mcpServers() }.single { it.name == "claude" }.status == "connected" }
    }
}
