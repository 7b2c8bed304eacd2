/*
 * The Android setup page, opened from the onboarding (the app without a runtime): the GitHub
 * connection's device code shows and its link opens; once the runtime on this device runs, its
 * providers show and the one picked is stored.
 */
package app.runtime

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.settings2.GitHubAccountScreenTest
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.runtime.local.LocalRuntimeServiceTest
import com.dalvaro.andcode.testing.GitHubServer
import com.dalvaro.andcode.testing.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountSetupScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun theGitHubCodeShowsAndItsLinkOpens() {
        rule.onNodeWithText("Set up this device").performClick()
        rule.onNodeWithText("Connect GitHub").performScrollTo().performClick()
        val link = github.url + "/login/device"
        idleUntil(20_000, { "no $link" }, rule::waitForIdle) { rule.onAllNodesWithText(link).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(GitHubAccountScreenTest.userCode).assertExists()
        rule.onNodeWithText(link).performScrollTo().performClick()
        assertEquals(link, shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test fun theRuntimesProvidersShowAndThePickedOneIsStored() {
        val app = rule.activity.application as AndCodeApplication
        rule.onNodeWithText("Set up this device").performClick()
        LocalRuntimeServiceTest.installFromRelease(app)
        try {
            val provider = runBlocking { app.localAgent.providers() }.all.first()
            idleUntil(30_000, { "no ${provider.name}" }, rule::waitForIdle) { rule.onAllNodesWithText(provider.name).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(provider.name).performScrollTo().performClick()
            assertEquals(provider.id, app.settingsRepository.settings.value.providerId)
        } finally {
            runBlocking { app.localRuntime.stop() }
        }
    }
}
