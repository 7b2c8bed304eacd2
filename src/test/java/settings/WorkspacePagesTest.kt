package settings

import com.dalvaro.andcode.testing.idleUntil
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.testing.OpenCodeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The connection page, wired as its route wires it, against the OpenCode server. */
@RunWith(RobolectricTestRunner::class)
class WorkspacePagesTest {
    companion object {
        @get:ClassRule @JvmStatic val server = OpenCodeServer()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun disconnectApp() = RuntimeLayerTest.disconnect(rule.activity.application as AndCodeApplication)

    private fun await(text: String) = idleUntil(30_000, { "no $text" }) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun connectionIsTestedAndSavedFromItsPage() {
        val app = rule.activity.application as AndCodeApplication
        val vm = app.newWorkspaceViewModel()
        var done = false
        rule.activity.setContent { MaterialTheme { ConnectionFormScreen(vm::checkHealth, { vm.saveConnection(it, true) }, {}, { done = true }) } }
        rule.onNodeWithText("Test").performClick()
        await("Enter the server address")
        rule.onNodeWithText("Name").performTextInput("dev server")
        rule.onNodeWithText("Address").performTextInput(server.baseUrl)
        rule.onNodeWithText("Test").performClick()
        await("Connected, OpenCode")
        rule.onNodeWithText("Save").performClick()
        assertTrue(done)
        assertEquals("dev server", app.agentController.activeRuntime.value?.name)
    }
}
