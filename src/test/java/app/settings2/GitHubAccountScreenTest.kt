package app.settings2

import com.dalvaro.andcode.testing.idleUntil
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.currentComposer
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.runtime.actions.ScreenRouteContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.testing.GitHubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GitHubAccountScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat:The Octocat")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Lets the main looper run the view model's work (its network calls finish off it) until [done] holds. */
    private fun await(done: () -> Boolean) = idleUntil(20_000, { "never came" }, rule::waitForIdle, done)

    @Test
    fun signInWithTheDeviceCodeListsRepositoriesAndSignsOut() {
        github.createRepo(github.signIn("octocat"), "andcode-demo")
        val app = rule.activity.application as AndCodeApplication
        val vm = app.newProviderSettingsViewModel()
        // The settings-github route as the navigation graph runs it.
        rule.activity.setContent {
            val nav = rememberNavController()
            MaterialTheme {
                NavHost(nav, "settings-github") {
                    composable("settings-github") { entry -> ScreenRouteContent(vm, rule.activity, nav, 3).invoke(this, entry, currentComposer, 0) }
                }
            }
        }
        rule.onNodeWithText("Sign in with GitHub").performClick()
        await { vm.uiState.value.gitHub.device != null }
        val device = vm.uiState.value.gitHub.device!!
        rule.onNodeWithText(device.verificationUri).performClick()
        assertEquals(github.url + "/login/device", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText(device.userCode).assertExists()
        github.approve(device.userCode, "octocat")
        await { shown("octocat/andcode-demo") }
        rule.onNodeWithText("Signed in as octocat").assertExists()

        rule.onNodeWithText("Sign out").performClick()
        await { shown("Sign in with GitHub") }
        assertFalse(app.settings.prefs.contains("github_token"))
    }
}
