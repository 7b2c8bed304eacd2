package app.runtime.actions

import com.dalvaro.andcode.testing.idleUntil
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.runtime.ProviderKind
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class McpRouteTest {
    companion object {
        @get:ClassRule @JvmStatic val opencode = OpenCodeServer()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun await(what: String, done: () -> Boolean) = idleUntil(30_000, { "no $what" }, rule::waitForIdle, done)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun serversAreAddedEditedConnectedAndRemovedOnTheMcpPage() {
        val app = rule.activity.application as AndCodeApplication
        app.settings.prefs.edit().putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()),
            listOf(ConnectionProfile("srv", "Server", opencode.baseUrl)))).commit()
        val servers = app.serverManager().apply { reload() }
        val runtime = servers.find(ProviderKind.OPEN_CODE)!!
        rule.activity.setContent {
            val nav = rememberNavController()
            MaterialTheme {
                NavHost(nav, "settings-mcp") {
                    composable("settings-mcp") { entry -> ScreenRouteContent(servers, rule.activity, nav, 0).invoke(this, entry, currentComposer, 0) }
                }
            }
        }
        rule.onNodeWithContentDescription("Add MCP server").performClick()
        rule.onNodeWithText("Name").performTextInput("docs")
        rule.onNodeWithText("Command (local server)").performTextInput("true")
        rule.onNodeWithText("Add").performClick()
        await("docs listed") { shown("docs") }
        fun server() = runBlocking { runtime.mcpServers() }.single { it.name == "docs" }

        // Edit: the form comes filled with the server; saving adds it again under its name.
        rule.onNodeWithText("Details").performClick()
        rule.onNodeWithText("Edit").performClick()
        rule.onNodeWithText("Command (local server)").performTextReplacement("cat")
        rule.onNodeWithText("Save").performClick()
        await("edited") { !shown("Edit MCP server") && shown("docs") }

        // The page's action button connects the server (it stays listed with the runtime's status).
        val button = listOf("Connect", "Disconnect", "Enable").first { shown(it) }
        rule.onNodeWithText(button).performClick()
        await("status") { server().status != null }

        // Remove asks first; the server is then disconnected and gone from the runtime's configuration
        // (OpenCode keeps a server added at run time listed until it restarts).
        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("Remove docs?").assertExists()
        rule.onAllNodesWithText("Remove")[1].performClick()
        await("removed") { server().status == "disabled" && !shown("Remove docs?") }
        assertEquals(null, runBlocking { runtime.config() }["mcp"]?.let { (it as kotlinx.serialization.json.JsonObject)["docs"] })
    }
}
