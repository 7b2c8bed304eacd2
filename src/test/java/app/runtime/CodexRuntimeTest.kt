package app.runtime

import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.PromptRequest
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dalvaro.andcode.MainActivity
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Codex selected as the app's runtime: the real codex app-server in the guest, on the OpenAI stand-in. */
@RunWith(RobolectricTestRunner::class)
class CodexRuntimeTest {
    private fun runtime(): AgentRuntime = runBlocking {
        guest.runtime(ApplicationProvider.getApplicationContext(), "codex-local").also { assertTrue(it.setProviderApiKey("openai", CliGuest.OPENAI_KEY, emptyMap())) }
    }

    @Test
    fun promptAsksToRunACommandAndShowsItsOutput() = runBlocking {
        val runtime = runtime()
        val session = runtime.createSession("files", "/workspace")
        val asked = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(120_000) { runtime.events().filterIsInstance<OpenCodeEvent.PermissionAsked>().first() } }
        val turn = async(kotlinx.coroutines.Dispatchers.IO) { runtime.prompt(session.id, PromptRequest("make a file\nrun: touch made.txt && echo done")) }
        val request = asked.await().request
        assertEquals(session.id, request.sessionId)
        assertTrue(request.patterns.single(), request.patterns.single().contains("touch made.txt && echo done"))
        assertTrue(runtime.respondToPermission(session.id, request.id, PermissionChoice.ONCE, false))
        turn.await()

        assertTrue(File(guest.root, "workspace/made.txt").isFile)
        val messages = runtime.messages(session.id)
        assertEquals(listOf("user", "assistant"), messages.map { it.info.role })
        assertEquals("make a file\nrun: touch made.txt && echo done", messages[0].text)
        val tool = messages[1].parts.single { it.type == "tool" }
        assertEquals("bash", tool.tool)
        assertEquals(JsonPrimitive("completed"), tool.state!!["status"])
        assertTrue(messages[1].text, messages[1].text.contains("`touch made.txt && echo done` printed:"))
        assertEquals("files", runtime.sessions("/workspace").single { it.id == session.id }.title)
    }

    @Test
    fun modelsComeFromCodex() = runBlocking {
        val catalog = runtime().providers()
        val provider = catalog.all.single()
        assertEquals("openai", provider.id)
        assertTrue(provider.models.isNotEmpty())
        assertTrue(catalog.default.getValue("openai") in provider.models)
    }

    @Test
    fun addedMcpServersAreListed() = runBlocking {
        val runtime = runtime()
        runtime.addMcpServer(buildJsonObject { put("name", "docs"); put("url", "http://127.0.0.1:9/mcp") })
        assertEquals("remote", runtime.mcpServers().single { it.name == "docs" }.type)
        assertTrue(runtime.disconnectMcpServer("docs"))
        assertFalse(runtime.mcpServers().any { it.name == "docs" })
    }

    @Test
    fun gitChangesOfTheWorkspace() = runBlocking {
        guest.sh("mkdir -p repo && cd repo && git init -q -b main && echo one > a.txt && git add a.txt && git -c user.name=t -c user.email=t@t commit -qm one && echo two >> a.txt")
        val runtime = runtime()
        assertEquals("main", runtime.vcsInfo("/workspace/repo").branch)
        assertEquals("modified", runtime.vcsStatus("/workspace/repo").single().status)
        assertTrue(runtime.vcsDiff("/workspace/repo", "unified", 0).single().patch!!.contains("+two"))
    }

    /** Signed out through the settings: OpenCode, Model visibility, Disconnect beside OpenAI. */
    @Test
    fun signedOutCodexCannotAnswer() = runBlocking {
        val runtime = runtime()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        await(hasContentDescription("Menu"))
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        click("OpenCode")
        click("Model visibility")
        await(hasTestTag("disconnect/openai"))
        compose.onNodeWithTag("disconnect/openai").performScrollTo().performClick()
        await { compose.onAllNodes(hasTestTag("disconnect/openai")).fetchSemanticsNodes().isEmpty() }
        scenario.close()
        val session = runtime.createSession(null, "/workspace")
        val error = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(120_000) { runtime.events().filterIsInstance<OpenCodeEvent.SessionError>().first { it.sessionId == session.id } } }
        runtime.prompt(session.id, PromptRequest("hello"))
        assertTrue(error.await().message.orEmpty(), error.await().message.orEmpty().isNotEmpty())
        assertFalse(runtime.setProviderApiKey("anthropic", "key", emptyMap()))
    }

    /**
     * Codex not yet installed when the app opens its chat: starting it fails, and so does signing in. The
     * user installs it and signs in, and the chat answers a prompt without the app being restarted.
     */
    @Test
    fun chatAnswersOnceCodexIsInstalledAfterAFailedStart() {
        val codex = File(guest.profile.rootfs, "usr/local/bin/codex")
        val download = File(guest.root, "codex-download")
        Files.move(codex.toPath(), download.toPath())
        try {
            val runtime = guest.runtime(ApplicationProvider.getApplicationContext(), "codex-local")
            ActivityScenario.launch(MainActivity::class.java).use {
                await(hasTestTag("chat-screen"))
                assertFalse(runBlocking { runtime.setProviderApiKey("openai", CliGuest.OPENAI_KEY, emptyMap()) })
                Files.move(download.toPath(), codex.toPath())
                runtime()
                compose.onNodeWithTag("chat-message-input").performTextInput("after the install")
                compose.onNodeWithTag("chat-send").performClick()
                await(hasText("You wrote 3 words: after the install", substring = true) and hasAnyAncestor(hasTestTag("chat-reply")))
            }
        } finally {
            if (!codex.exists()) Files.move(download.toPath(), codex.toPath())
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun await(matcher: SemanticsMatcher) = await { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun await(condition: () -> Boolean) = compose.waitUntil(120_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    companion object {
        @get:ClassRule
        @JvmStatic
        val guest = CliGuest()
    }
}
