/*
 * The navigation drawer of the running app (MainActivity, opened from the chat's menu) against the
 * real OpenCode server: it lists the runtime's sessions by project, pins one, searches and opens a
 * session in the chat; it renames a session and archives and deletes sessions after the
 * confirmation snackbar. A chat started in the app joins the list once it is answered, and it is
 * the app's selected session once its first message made it. A session whose folder is on a
 * branch with a pull request on GitHub (the stand-in) shows its number and state once opened, a chat
 * begun there in the app once its first prompt made it. Its footer says "Not connected" while the
 * server is stopped and "Connected" once it answers again.
 * The chat runs on the runtime picked among the drawer's chips: the server, then each CLI agent
 * and the on-device OpenCode (in the CLI guest, app.runtime.CliGuest). Beside the chips, the
 * connections page renames and deletes saved connections and lists a server announced over DNS-SD.
 */
package app.ui2

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import app.adb.discovery.ChatMessageState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.runtime.CliGuest
import app.runtime.CustomProviderDefinition
import app.runtime.ProviderKeyStore
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.time.Duration
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.testing.GitHubServer
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerTest : ServerScreenTest() {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat")
        @get:ClassRule @JvmStatic val guest = CliGuest()
    }

    private val runtime get() = app.agentController.activeRuntime.value!!
    private val dir get() = server.directory.absolutePath

    private fun menuOf(id: String) = compose.onNode(hasContentDescription("Chat menu") and hasAnyAncestor(hasTestTag("drawer-session-$id")))

    /** Whether the chat shows the answer to [text], which the session's title may also be. */
    private fun answered(text: String) =
        compose.onAllNodes(hasText("): $text", substring = true) and hasAnyAncestor(hasTestTag("chat-reply"))).fetchSemanticsNodes().isNotEmpty()

    /** Makes the runtime's sessions for the test, restarts the activity and opens the drawer, which lists them. */
    private fun showDrawer(vararg titles: String): List<OpenCodeSession> {
        val made = runBlocking { titles.map { runtime.createSession(it, dir) } }
        // The drawer's list loads as the app's root starts: the app is started again, as a user reopens it.
        compose.activityRule.scenario.recreate()
        openDrawer()
        await { made.all { shownTag("drawer-session-${it.id}") } }
        return made
    }

    @Test fun listsByProjectPinsSearchesAndOpens() {
        val (alpha, beta) = showDrawer("alpha plan", "beta notes")
        compose.onNodeWithText("project").assertExists()

        menuOf(alpha.id).performClick()
        compose.onNodeWithText("Pin").performClick()
        await { shows("Pinned") }

        compose.onNode(hasContentDescription("Search chats")).performClick()
        compose.onNodeWithTag("drawer-search").performTextInput("BETA")
        compose.onNodeWithTag("drawer-session-${alpha.id}").assertDoesNotExist()
        compose.onNodeWithTag("drawer-session-${beta.id}").performClick()
        await { runCatching { compose.onNodeWithTag("chat-title").assertTextEquals("beta notes") }.isSuccess }
    }

    @Test fun aChatStartedInTheAppIsSelectedAndListedOnceAnswered() {
        val before = runBlocking { runtime.sessions(null) }.map { it.id }
        await { shownTag("chat-screen") }
        compose.onNodeWithTag("chat-message-input").performTextInput("a new chat")
        compose.onNodeWithTag("chat-send").performClick()
        await { answered("a new chat") }
        val made = runBlocking { runtime.sessions(null) }.single { it.id !in before }
        await { app.sessionSelection().selected.value == made.id }
        openDrawer()
        await { shownTag("drawer-session-${made.id}") }
    }

    @Test fun aSessionOnABranchWithAPullRequestShowsItsNumberAndState() {
        val token = github.signIn("octocat")
        github.createRepo(token, "app")
        github.pushBranch(token, "octocat/app", "feature", mapOf("a.txt" to "a\n"))
        val number = github.openPullRequest(token, "octocat/app", "feature")
        // The project's folder is on the pull request's branch, its remote the repository.
        ProcessBuilder("git", "checkout", "-q", "-b", "feature").directory(server.directory).start().waitFor()
        ProcessBuilder("git", "remote", "add", "origin", github.url + "/octocat/app.git").directory(server.directory).start().waitFor()
        val shown = { id: String -> compose.onAllNodes(hasTestTag("drawer-session-$id") and hasText("#$number open", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val before = runBlocking { runtime.sessions(null) }.map { it.id }
        await { shownTag("chat-screen") }
        compose.onNodeWithTag("chat-message-input").performTextInput("begun on the branch")
        compose.onNodeWithTag("chat-send").performClick()
        await { answered("begun on the branch") }
        openDrawer()
        await { shown(runBlocking { runtime.sessions(null) }.single { it.id !in before }.id) }
        val (session) = showDrawer("pull request work")
        compose.onNodeWithTag("drawer-session-${session.id}").performClick()
        openDrawer()
        await { shown(session.id) }
    }

    @Test fun theFooterSaysNotConnectedWhileTheServerIsStopped() {
        openDrawer()
        // The chat checks the server every 30 s and, once it lost it, every 5 s: the clock is moved on.
        val footer = { text: String -> await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); shows(text) } }
        server.restart { footer("Not connected") }
        footer("Connected")
    }

    @Test fun renamesArchivesAndDeletesAfterTheSnackbar() {
        val (first, second, third) = showDrawer("first draft", "second draft", "third draft")

        val rename = { title: String ->
            menuOf(first.id).performClick()
            compose.onNodeWithText("Rename").assertExists()
            // The rename field's cursor blinks for as long as the dialog shows, so the clock is moved by hand.
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText("Rename").performClick()
            repeat(30) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
            compose.onNodeWithTag("drawer-rename").performTextReplacement(title)
            compose.onNode(hasText("Rename") and hasClickAction()).performClick()
            compose.mainClock.advanceTimeBy(1_000)
            compose.mainClock.autoAdvance = true
        }
        rename("first final")
        await { runBlocking { runtime.sessions(dir) }.any { it.id == first.id && it.title == "first final" } }

        menuOf(second.id).performClick()
        compose.onNode(hasText("Archive") and hasAnyAncestor(isPopup())).performClick()
        await { shows("Archive this chat?") }
        compose.onNodeWithText("Yes").performClick()
        await { !shownTag("drawer-session-${second.id}") && runBlocking { runtime.archivedSessions(dir) }.any { it.id == second.id } }

        menuOf(third.id).performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isPopup())).performClick()
        await { shows("Delete this chat for good?") }
        compose.onNodeWithText("Yes").performClick()
        await { !shownTag("drawer-session-${third.id}") && runBlocking { runtime.sessions(dir) }.none { it.id == third.id } }

        // A rename that cannot reach the server, as it is stopped, says so in a snackbar.
        server.restart { rename("first lost"); await { shows("Failed to connect") } }
    }

    @Test fun connectionsBesideTheChipsAreRenamedDeletedAndFoundNearby() {
        val doomed = ChatMessageState(name = "doomed-box", url = server.baseUrl)
        listOf(ChatMessageState(name = "spare-box", url = server.baseUrl), doomed).forEach { app.newWorkspaceViewModel().saveConnection(it, false) }
        openDrawer()
        compose.onNodeWithContentDescription("Connections").performClick()
        await { shows("Nearby servers") }
        val row = { name: String -> hasText(name) and hasText("127.0.0.1", substring = true) and hasClickAction() }
        // As with the drawer's rename, the clock is moved by hand while the editor shows.
        compose.mainClock.autoAdvance = false
        val frames = { repeat(30) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() } }
        compose.onNode(row("spare-box")).performClick()
        frames()
        compose.onNode(hasSetTextAction() and hasText("spare-box")).performTextReplacement("kept-box")
        compose.onNodeWithText("Save").performClick()
        // The page's list follows the saved connections through the app's flows, which may take more
        // than those frames under load, so the frames go on until the page shows the change.
        await { frames(); compose.onAllNodes(row("kept-box")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row("doomed-box")).performClick()
        await { frames(); compose.onAllNodes(hasText("Delete")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Delete").performClick()
        frames()
        compose.mainClock.autoAdvance = true
        await { app.agentController.maybeRuntime(doomed.id) == null }

        // An OpenCode server started with --mdns answers the page's DNS-SD search.
        compose.onNodeWithText("Nearby servers").performClick()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        await { nsd.getDiscoveryListeners("_http._tcp").orEmpty().isNotEmpty() }
        val port = java.net.URI(server.baseUrl).port
        val service = NsdServiceInfo().apply { serviceName = "opencode-$port"; serviceType = "_http._tcp" }
        nsd.getDiscoveryListeners("_http._tcp")!!.last().onServiceFound(service)
        await { nsd.getResolveListeners(service).orEmpty().isNotEmpty() }
        nsd.getResolveListeners(service)!!.last().onServiceResolved(service.apply { host = InetAddress.getByName("127.0.0.1"); this.port = port })
        await { shows("opencode-$port") }
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("opencode-$port", substring = true).performClick()
        frames()
        compose.onNode(hasSetTextAction() and hasText("http://127.0.0.1:$port/")).assertExists()
        compose.onNodeWithText("Cancel").performClick()
        frames()
        compose.mainClock.autoAdvance = true

        back()
        openDrawer()
        await { shows("kept-box") && !shows("doomed-box") }
    }

    @Test fun theChatRunsOnTheRuntimePickedInTheDrawer() {
        // The guest's settings and Codex's key, then the server selected again, as the app started.
        runBlocking { guest.runtime(app, "codex-local").setProviderApiKey("openai", CliGuest.OPENAI_KEY, emptyMap()) }
        app.agentController.select("test")
        // The on-device OpenCode (the release stand-in's) runs in the guest, its model the server's llmcode-echo stand-in.
        Files.createLink(File(guest.profile.rootfs, "usr/local/bin/opencode").toPath(), File("stubs/release/build/opencode").absoluteFile.toPath())
        app.settings.saveCustomProviderEntries(listOf(CustomProviderDefinition("llmcode", "LLMcode", server.llmcodeUrl + "/v1", listOf("llmcode-echo"))))
        ProviderKeyStore(app.settings).save(server.llmcodeKey)
        runBlocking { app.localRuntime.installAndStart(emptySet(), true) }
        val ask = { text: String ->
            await { shownTag("chat-screen") }
            compose.onNodeWithTag("chat-message-input").performTextInput(text)
            compose.onNodeWithTag("chat-send").performClick()
            val reply = hasText(": $text", substring = true) and hasAnyAncestor(hasTestTag("chat-reply"))
            await(120_000) { compose.onAllNodes(reply).fetchSemanticsNodes().isNotEmpty() }
            // The answer names the model stand-in that wrote it.
            compose.onAllNodes(reply).fetchSemanticsNodes().first().config[SemanticsProperties.Text].joinToString()
        }
        val picks = listOf("Claude Code" to "claude-code-local", "Codex" to "codex-local", "Antigravity" to "antigravity-local",
            "This device" to LocalRuntimeManager.PROFILE_ID, "test" to "test")
        try {
            ask("on the server")
            for ((chip, id) in picks) {
                openDrawer()
                compose.onNodeWithText(chip).performClick()
                await { app.agentController.activeRuntime.value?.id == id }
                compose.onNode(hasContentDescription("New chat") and hasClickAction()).performClick()
                assertEquals(id == "test" || id == LocalRuntimeManager.PROFILE_ID, ask("now on $id").startsWith("[llmcode-echo stand-in]"))
            }
        } finally {
            runBlocking { app.localRuntime.stop() }
        }
    }
}
