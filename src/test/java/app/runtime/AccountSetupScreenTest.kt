/*
 * The Android setup page, opened from the onboarding (the app without a runtime): the GitHub
 * connection's device code shows and its link opens; the runtime on this device installs and
 * starts, an LLMcode sign-in restarts it with the account's provider, its providers show and the one
 * picked is stored; Done opens its chat, which answers (the drawer lists the session) and answers
 * again after Stop and Start on the OpenCode page, and the app opens at it next time.
 */
package app.runtime

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStopped
import app.settings2.GitHubAccountScreenTest
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import com.dalvaro.andcode.runtime.local.LocalRuntimeService
import com.dalvaro.andcode.runtime.local.LocalRuntimeServiceTest
import com.dalvaro.andcode.testing.GitHubServer
import com.dalvaro.andcode.testing.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountSetupScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun await(matcher: SemanticsMatcher, ms: Long = 240_000) = idleUntil(ms, { "no ${matcher.description}" }, rule::waitForIdle) { shown(matcher) }
    /** Hands the next intent the app started to the service, as the system would. */
    private fun runService() = Robolectric.buildService(LocalRuntimeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    @Test fun theGitHubCodeShowsAndItsLinkOpens() {
        rule.onNodeWithText("Set up this device").performClick()
        rule.onNodeWithText("Connect GitHub").performScrollTo().performClick()
        val link = github.url + "/login/device"
        idleUntil(20_000, { "no $link" }, rule::waitForIdle) { rule.onAllNodesWithText(link).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(GitHubAccountScreenTest.userCode).assertExists()
        rule.onNodeWithText(link).performScrollTo().performClick()
        assertEquals(link, shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test fun settingUpThisDeviceInstallsAndStartsItsRuntimeWhoseChatAnswersAndOpensNextTime() {
        // The LLMcode stand-in: the account signed in on the page, and its gateway the runtime's model provider.
        val llmcode = ProcessBuilder("python3", "stubs/llmcode/server.py", "--port", "0", "--user", "dev@localhost:secret", "--models", "qwen3-coder").start()
        val url = llmcode.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
        System.setProperty("llmcode.api", url)
        System.setProperty("llmcode.gateway", "$url/v1")
        try {
            LocalRuntimeServiceTest.installFromRelease(app) {
                rule.onNodeWithText("Set up this device").performClick()
                runService()
                await(hasText("Installing: ", substring = true))
                await(hasText("Running"))
            }
            // The sign-in restarts the server with the account's provider, on another port.
            rule.onNodeWithText("Email").performScrollTo().performTextInput("dev@localhost")
            rule.onNodeWithText("Password").performScrollTo().performTextInput("secret")
            rule.onNodeWithText("Sign in").performScrollTo().performClick()
            await(hasText("Signed in as dev@localhost"))
            await(hasText("LLMcode"))
            rule.onNodeWithText("LLMcode").performScrollTo().performClick()
            assertEquals("llmcode", app.settingsRepository.settings.value.providerId)
            rule.onNodeWithText("Done").performScrollTo().performClick()
            assertEquals(LocalRuntimeManager.PROFILE_ID, app.agentController.activeRuntime.value?.id)
            fun answered(text: String) {
                await(hasTestTag("chat-screen"))
                rule.onNodeWithTag("chat-message-input").performTextInput(text)
                rule.onNodeWithTag("chat-send").performClick()
                // well within the 150 s after which a quiet run's check reloads the session
                await(hasText(": $text", substring = true) and hasAnyAncestor(hasTestTag("chat-reply")), 60_000)
            }
            answered("first words")
            answered("second words")
            // The drawer lists the session; the OpenCode page stops and starts the server, and the chat answers again.
            rule.onNodeWithContentDescription("Menu").performClick()
            val session = runBlocking { app.localAgent.sessions(null) }.single()
            await(hasTestTag("drawer-session-${session.id}"))
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("OpenCode").performScrollTo().performClick()
            rule.onNodeWithText("Stop").performClick()
            runService()
            await(hasText("Start"))
            rule.onNodeWithText("Start").performClick()
            runService()
            await(hasText("Stop"))
            repeat(2) { rule.activity.onBackPressedDispatcher.onBackPressed() }
            answered("third words")
            // Started again, the app opens at the chat.
            rule.activityRule.scenario.close()
            ActivityScenario.launch(MainActivity::class.java).use {
                await(hasTestTag("chat-screen"))
                assertFalse(shown(hasText("Set up this device")))
            }
        } finally {
            runBlocking { app.localRuntime.stop() }
            llmcode.destroy()
            System.clearProperty("llmcode.api")
            System.clearProperty("llmcode.gateway")
        }
    }

    @Test fun settingUpThisDeviceTwiceLeavesOneServerWhichStopOnTheOpenCodePageEnds() {
        val ports = mutableListOf<Int>()
        fun port() = ports.add((app.localRuntime.state.value.status as RuntimeRunning).port)
        LocalRuntimeServiceTest.installFromRelease(app) {
            rule.onNodeWithText("Set up this device").performClick()
            runService()
            await(hasText("Running"))
            port()
        }
        // Back on the onboarding, the button again; then Stop on the OpenCode page.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Set up this device").performClick()
        runService()
        rule.onNodeWithText("Done").performScrollTo().performClick()
        await(hasTestTag("chat-screen"))
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("OpenCode").performScrollTo().performClick()
        await(hasText("Stop"))
        port()
        rule.onNodeWithText("Stop").performClick()
        runService()
        idleUntil(60_000, { "still ${app.localRuntime.state.value.status}" }) { app.localRuntime.state.value.status is RuntimeStopped }
        assertEquals(listOf(false, false), ports.map { runCatching { java.net.Socket("127.0.0.1", it).close() }.isSuccess })
    }
}
