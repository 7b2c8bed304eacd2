/*
 * The launcher activity shows the app's root (app.ui2.AppRoot) against the real OpenCode server:
 * the chat is the start route, the drawer (opened from the chat's menu) lists the runtime's
 * sessions and links to the app's places; each place that is in the route table opens from the
 * drawer or its link (the inbox, search, the archive, the workspaces, the schedules and their editor,
 * the settings, one settings page, the agent and agent-instructions pages) and Back returns; a
 * session chosen in the drawer opens in the chat; a language picked in the settings applies to the
 * activity. The settings link the guest browser, whose button lets the agent control it, and the
 * legal pages (list and a document), Back returning. A project action saved in the settings runs
 * from the chat in the session's folder. Without a runtime the app starts at onboarding, whose
 * remote link opens the connection form; a connection tested there (with no address, the form
 * asks for one) and saved lands in the chat,
 * which answers its first prompt. Sign out in the settings signs the account out once confirmed.
 */
package com.dalvaro.andcode

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MainActivityTest {
    companion object {
        val server = OpenCodeServer()

        // The account server is the server's llmcode stand-in, and its gateway the one the server
        // calls: a sign-in writes the account's provider into the server's config, which outlasts the test.
        @BeforeClass @JvmStatic fun start() {
            server.start()
            System.setProperty("llmcode.api", server.llmcodeUrl)
            System.setProperty("llmcode.gateway", server.llmcodeUrl + "/v1")
        }

        @AfterClass @JvmStatic fun stop() {
            System.clearProperty("llmcode.api")
            System.clearProperty("llmcode.gateway")
            server.close()
        }
    }

    @get:Rule val compose = createEmptyComposeRule()

    @After fun disconnectApp() = RuntimeLayerTest.disconnect(ApplicationProvider.getApplicationContext())

    private fun await(condition: () -> Boolean) = compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shown(tag: String) = runCatching { compose.onNodeWithTag(tag).assertExists() }.isSuccess

    private fun shownText(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    @Test fun showsTheChatAndOpensEachPlaceFromTheDrawerWithBackReturning() {
        val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
        RuntimeLayerTest.connect(app, server.profile())
        val session = runBlocking { app.agentController.activeRuntime.value!!.createSession("shell tour", server.directory.absolutePath) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        val openDrawer = {
            compose.onNodeWithContentDescription("Menu").performClick()
            await { shown("drawer-session-${session.id}") }
        }
        await { shown("chat-screen") }

        openDrawer()
        compose.onNode(hasText("Search messages") and hasContentDescription("Back").not()).performClick()
        await { shown("search-query") }
        compose.onNodeWithContentDescription("Back").performClick()
        await { shown("chat-screen") }

        openDrawer()
        compose.onNodeWithText("Archive").performClick()
        await { !shown("chat-screen") }
        compose.onNodeWithContentDescription("Back").performClick()
        await { shown("chat-screen") }

        openDrawer()
        compose.onNode(hasText("Inbox", substring = true) and hasClickAction()).performClick()
        await { !shown("chat-screen") }
        back()
        await { shown("chat-screen") }

        openDrawer()
        compose.onNodeWithText("Workspaces").performClick()
        await { !shown("chat-screen") }
        back()
        await { shown("chat-screen") }

        openDrawer()
        compose.onNodeWithText("Schedules").performClick()
        compose.onNodeWithContentDescription("New schedule").performClick()
        await { shown("schedule-title") }
        back()
        compose.onNodeWithContentDescription("New schedule").assertExists()
        back()
        await { shown("chat-screen") }

        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
        await { shownText("Agents") }
        compose.onNodeWithText("MCP servers").performScrollTo().performClick()
        await { !shownText("Agents") }
        back()
        await { shownText("Agents") }
        // The OpenCode page's agent link opens the agent page (settings-system-prompt): a pick is
        // stored and the page closes.
        compose.onNodeWithText("OpenCode").performScrollTo().performClick()
        compose.onNodeWithText("Agent").performClick()
        await { shownText("Plan") }
        compose.onNodeWithText("Plan").performClick()
        // Back on the OpenCode page, its Agent row reads the pick.
        await { app.settingsRepository.settings.value.agentId == "plan" && shownText("Agent instructions") && shownText("Plan") }
        // Its agent-instructions link: the text saved is stored.
        compose.onNodeWithText("Agent instructions").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Answer briefly.")
        compose.onNodeWithText("Save").performClick()
        await { app.settingsRepository.settings.value.agentInstructions == "Answer briefly." }
        back()
        back()
        await { shownText("Agents") }
        back()
        await { shown("chat-screen") }
        // The chat goes with the agent picked there.
        compose.onNodeWithTag("chat-agent").assertTextEquals("plan")

        openDrawer()
        compose.onNodeWithTag("drawer-session-${session.id}").performClick()
        await { runCatching { compose.onNodeWithTag("chat-title").assertTextEquals("shell tour") }.isSuccess }

        // The language picked in the settings is stored and the activity comes back in it.
        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Language").performScrollTo().performClick()
        compose.onNodeWithText("ru").performClick()
        await { var language = ""; scenario.onActivity { language = it.resources.configuration.locales[0].language }; language == "ru" }
        scenario.close()
    }

    @Test fun opensTheGuestBrowserAndTheLegalPagesFromTheSettingsWithBackReturning() {
        val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
        RuntimeLayerTest.connect(app, server.profile())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        await { shown("chat-screen") }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        await { shownText("Agents") }
        val settings = compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Agents")))
        settings.performScrollToNode(hasText("Guest browser"))
        compose.onNodeWithText("Guest browser").performClick()
        compose.onNodeWithText("Let the agent control this browser").performClick()
        await { app.settingsRepository.settings.value.guestBrowserAgentControlEnabled && !shownText("Let the agent control this browser") }
        back()
        await { shownText("Agents") }
        settings.performScrollToNode(hasText("Legal"))
        compose.onNodeWithText("Legal").performClick()
        await { shownText("Privacy policy") }
        compose.onNodeWithText("Privacy policy").performClick()
        await { shownText("The text of this document is not part of this build.") }
        back()
        await { shownText("Privacy policy") && !shownText("The text of this document is not part of this build.") }
        back()
        await { shownText("Agents") }
        scenario.close()
    }

    @Test fun aProjectActionSavedInTheSettingsRunsInTheSessionsFolderFromTheChat() {
        val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
        // A connection marked local: its folders are this device's.
        RuntimeLayerTest.connect(app, server.profile().copy(isLocal = true))
        val session = runBlocking { app.agentController.activeRuntime.value!!.createSession("actions", server.directory.absolutePath) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        await { shown("chat-screen") }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        await { shownText("Agents") }
        compose.onNodeWithText("Project actions").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("""{"actions": [{"name": "List", "command": "ls"}]}""")
        compose.onNodeWithText("Save").performClick()
        await { app.settingsRepository.settings.value.globalProjectActions.isNotEmpty() }
        back()
        back()
        await { shown("chat-screen") }
        compose.onNodeWithContentDescription("Menu").performClick()
        await { shown("drawer-session-${session.id}") }
        compose.onNodeWithTag("drawer-session-${session.id}").performClick()
        await { shown("project-action-List") }
        compose.onNodeWithTag("project-action-List").performClick()
        await { runCatching { compose.onNodeWithTag("project-action-output").assertTextContains("README.md", substring = true) }.isSuccess }
        scenario.close()
    }

    @Test fun signOutInTheSettingsSignsTheAccountOutOnceConfirmed() {
        val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
        RuntimeLayerTest.connect(app, server.profile())
        runBlocking { app.authRepository.signIn("dev@localhost", "secret") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        await { shown("chat-screen") }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        // Cancelled, the account stays; confirmed, it signs out.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Sign out").performClick()
        await { shownText("Sign out of the LLMcode account?") }
        assertNotNull(app.authRepository.sessionState.value)
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        await { app.authRepository.sessionState.value == null && !shownText("Sign out of the LLMcode account?") }
        // The sign-out's last call takes the device key out of the server's auth.json, where the server's own then
        // goes back (read at the server's next reload) for the class's other prompts.
        await { "llmcode" !in File(server.directory.parentFile, "state/data/opencode/auth.json").readText() }
        runBlocking { app.serverManager().activeRuntime.value!!.run { setProviderApiKey("llmcode", server.llmcodeKey, emptyMap()); updateConfig(JsonObject(emptyMap())) } }
        scenario.close()
    }

    @Test fun startsAtOnboardingAndOpensTheRemoteConnectionWithBackReturning() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        await { shownText("Connect to a server") }
        compose.onNodeWithText("Connect to a server").performClick()
        await { shownText("Address") }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { shownText("Connect to a server") }
        scenario.close()
    }

    @Test fun aConnectionSavedThroughTheFormIsAnsweredInTheChatAtOnce() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        await { shownText("Connect to a server") }
        compose.onNodeWithText("Connect to a server").performClick()
        compose.onNodeWithText("Test").performClick()
        await { shownText("Enter the server address") }
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("test")
        compose.onNode(hasSetTextAction() and hasText("Address")).performTextInput(server.baseUrl)
        compose.onNodeWithText("Test").performClick()
        await { shownText("Connected, OpenCode 1.19.5") }
        compose.onNodeWithText("Save").performClick()
        await { shown("chat-screen") }
        compose.onNodeWithTag("chat-message-input").performTextInput("first words")
        compose.onNodeWithTag("chat-send").performClick()
        await { runCatching { compose.onNode(hasText("): first words", substring = true)).assertExists() }.isSuccess }
        scenario.close()
    }
}
