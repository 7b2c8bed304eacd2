package app.runtime

import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.PromptRequest
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import java.nio.file.Files
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Claude Code selected as the app's runtime: the real claude CLI in the guest, on the Anthropic stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClaudeCodeRuntimeTest {
    private val app: AndCodeApplication get() = ApplicationProvider.getApplicationContext()

    private fun runtime(): ClaudeCodeProvider = guest.runtime(app, "claude-code-local") as ClaudeCodeProvider

    @Test
    fun promptAsksToRunACommandAndShowsItsOutput() = runBlocking {
        val runtime = runtime()
        val session = runtime.createSession(null, "/workspace")
        val asked = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(120_000) { runtime.events().filterIsInstance<OpenCodeEvent.PermissionAsked>().first() } }
        val streamed = HashSet<String>()
        val watch = launch(start = CoroutineStart.UNDISPATCHED) { runtime.events().filterIsInstance<OpenCodeEvent.MessageUpdated>().collect { streamed += it.info.id } }
        val turn = async(Dispatchers.IO) { runtime.prompt(session.id, PromptRequest("make a file\nrun: touch made.txt")) }
        val request = asked.await().request
        assertEquals("Bash", request.permission)
        assertEquals(listOf("touch made.txt"), request.patterns)
        assertTrue(runtime.respondToPermission(session.id, request.id, PermissionChoice.ONCE, false))
        turn.await()
        watch.cancel()

        assertTrue(File(guest.root, "workspace/made.txt").isFile)
        val messages = runtime.messages(session.id)
        assertEquals(listOf("user", "assistant", "assistant"), messages.map { it.info.role })
        // The streamed messages are the transcript's, so the chat's history takes their place and each shows once.
        assertEquals(messages.map { it.info.id }.toSet(), streamed)
        assertEquals("make a file\nrun: touch made.txt", messages[0].text)
        val tool = messages[1].parts.single()
        assertEquals("bash", tool.tool)
        assertEquals(JsonPrimitive("completed"), tool.state!!["status"])
        assertTrue(messages[2].text, messages[2].text.startsWith("`touch made.txt` printed"))
        assertEquals("make a file", runtime.session(session.id).title)
    }

    @Test
    fun questionIsAnswered() = runBlocking {
        val runtime = runtime()
        val session = runtime.createSession("colors", "/workspace")
        val asked = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(120_000) { runtime.events().filterIsInstance<OpenCodeEvent.QuestionAsked>().first() } }
        val turn = async(Dispatchers.IO) { runtime.prompt(session.id, PromptRequest("ask: Which color? red / blue")) }
        val question = asked.await().request
        assertEquals(listOf("red", "blue"), question.questions.single().options.map { it.label })
        assertEquals(listOf(question.id), runtime.pendingQuestions(null).map { it.id })
        runtime.answerQuestion(session.id, question.id, "blue", "")
        turn.await()
        val answer = runtime.messages(session.id).last().text
        assertTrue(answer, answer.contains("Which color?") && answer.contains("blue"))
        assertTrue(runtime.pendingQuestions(null).isEmpty())
    }

    @Test
    fun modelsComeFromClaude() = runBlocking {
        val catalog = runtime().providers()
        val models = catalog.all.single().models
        assertTrue(models.keys.toString(), models.keys.containsAll(listOf("default", "sonnet", "opus")))
        assertEquals("sonnet", catalog.default["claude-code"])
        assertEquals(ClaudeModels.variants, models.getValue("sonnet").options.keys.toList())
    }

    @Test
    fun modelListIsKeptUntilTheSignInChanges() = runBlocking {
        val snapshot = File(guest.root, "claude-models.json")
        snapshot.writeText("""{"fetchedAtMillis":1,"models":[{"id":"kept","name":"Kept"}],"credentialsModifiedAtMillis":null}""")
        val credentials = File(guest.profile.rootfs, "root/.claude/.credentials.json")
        try {
            val runtime = runtime()
            assertTrue(runtime.providers().all.single().models.keys.contains("kept"))
            // a sign-in the app sees: the list is read from claude again
            credentials.apply { parentFile.mkdirs() }.writeText(CREDENTIALS)
            runtime.host.management.refresh()
            assertFalse(runtime.providers().all.single().models.keys.contains("kept"))
        } finally {
            snapshot.delete()
            credentials.delete()
        }
    }

    @Test
    fun addedMcpServersAreListed() = runBlocking {
        val runtime = runtime()
        runtime.createSession(null, "/workspace")
        runtime.addMcpServer(buildJsonObject { put("name", "docs"); put("url", "http://127.0.0.1:9/mcp") })
        val server = runtime.mcpServers().single { it.name == "docs" }
        assertEquals("remote", server.type)
        assertEquals("http://127.0.0.1:9/mcp", server.url)
    }

    @Test
    fun skillsAreDescribedByTheirFrontMatter() = runBlocking {
        // a skill as the user installs it: ~/.claude/skills/<name>/SKILL.md opening with front matter
        val skill = File(guest.profile.rootfs, "root/.claude/skills/review/SKILL.md")
        skill.parentFile.mkdirs()
        skill.writeText("---\nname: review\ndescription: \"Reviews a diff\"\n---\ndescription: not this one\n")
        try {
            assertEquals("Reviews a diff", runtime().skills().single { it.name == "review" }.description)
        } finally {
            skill.parentFile.deleteRecursively()
        }
    }

    @Test
    fun gitChangesOfTheWorkspace() = runBlocking {
        guest.sh("mkdir -p repo && cd repo && git init -q -b main && echo one > a.txt && git add a.txt && git -c user.name=t -c user.email=t@t commit -qm one && echo two >> a.txt")
        val runtime = runtime()
        assertEquals("main", runtime.vcsInfo("/workspace/repo").branch)
        assertEquals("modified", runtime.vcsStatus("/workspace/repo").single().status)
        assertTrue(runtime.vcsDiff("/workspace/repo", "unified", 0).single().patch!!.contains("+two"))
    }

    @Test
    fun transcriptsOfTheTerminalAreImported() = runBlocking {
        // a session the user had with claude in the terminal, as claude writes its transcript
        val id = UUID.randomUUID().toString()
        val transcript = File(guest.profile.rootfs, "root/.claude/projects/-workspace/$id.jsonl")
        transcript.parentFile.mkdirs()
        transcript.writeText(
            """{"type":"user","message":{"role":"user","content":"fix the build"},"uuid":"u1","timestamp":"2026-01-02T10:00:00Z","entrypoint":"cli","cwd":"/workspace","sessionId":"$id"}
{"type":"assistant","message":{"id":"m1","role":"assistant","model":"claude-sonnet","content":[{"type":"text","text":"Fixed."}]},"uuid":"a1","timestamp":"2026-01-02T10:00:05Z","entrypoint":"cli","cwd":"/workspace","sessionId":"$id"}
""",
        )
        transcript.setLastModified(System.currentTimeMillis() - 60_000)
        // the setting that lets the app import them
        app.settings.prefs.edit().putBoolean("claude_import_terminal_sessions", true).commit()
        val runtime = runtime()
        val imported = runtime.importExternalSessions("/workspace").single()
        assertEquals(id, imported.id)
        assertEquals("fix the build", imported.title)
        assertEquals(listOf("fix the build", "Fixed."), runtime.messages(id).map { it.text })
        // once known, it is not imported again
        assertTrue(runtime.importExternalSessions("/workspace").isEmpty())
    }

    @get:Rule val compose = createEmptyComposeRule()

    private fun await(text: String) = await(hasText(text, substring = true))

    private fun await(matcher: SemanticsMatcher) = compose.waitUntil(120_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /**
     * The agent page's Claude Code section, reached from the settings' OpenCode page: Claude Code
     * (not yet in the guest) is installed through the npm stand-in; the sign-in shows the sign-in
     * page until cancelled; a claude.ai sign-in as `claude auth login` stores it shows after
     * Refresh, and Sign out removes it. No API key in the environment, so the sign-in is the account's.
     * A system-prompt preset saved there is picked, again once the page is reopened, and a turn gets
     * it (the stand-in signs its answer as told); then None; a session pinned in the drawer stays pinned.
     */
    @Test
    fun installedSignedInAndOutFromItsPage() {
        val claude = File(guest.profile.rootfs, "usr/bin/claude")
        val credentials = File(guest.profile.rootfs, "root/.claude/.credentials.json")
        claude.delete()
        try {
            val pinned = runBlocking { guest.runtime(app, "claude-code-local", guest.environment - "ANTHROPIC_API_KEY").createSession("kept", "/workspace") }
            app.settings.prefs.edit().putStringSet("drawer_pinned", setOf(pinned.id)).commit()
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            await(hasContentDescription("Menu"))
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithContentDescription("Settings").performClick()
            click("OpenCode")
            click("Agent")
            await("Not installed")
            click("Install")
            await("Installed: ")
            assertTrue(claude.isFile)
            click("Sign in")
            await("Sign in on this page, then enter the code it shows: https://claude.ai/oauth/authorize")
            click("Cancel")
            await("Not signed in")
            credentials.apply { parentFile.mkdirs() }.writeText(CREDENTIALS)
            click("Refresh")
            await("Signed in: claude.ai")
            click("Sign out")
            await("Not signed in")
            assertFalse(credentials.exists())
            compose.onNodeWithText("Preset name").performTextInput("signed")
            compose.onNodeWithText("Preset text").performTextInput("sign: Ada")
            click("Save preset")
            val preset = compose.onNode(isSelectable() and hasParent(hasText("signed")))
            preset.performScrollTo().performClick()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            click("Agent")
            preset.performScrollTo().performClick()
            val answer = runBlocking(Dispatchers.IO) { runtime().run { prompt(pinned.id, PromptRequest("hello")); messages(pinned.id).last().text } }
            assertTrue(answer, answer.endsWith("-- Ada"))
            compose.onNode(isSelectable() and hasParent(hasText("None"))).performScrollTo().performClick()
            repeat(3) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            compose.onNodeWithContentDescription("Menu").performClick()
            await("Pinned")
            scenario.close()
        } finally {
            if (!claude.exists()) Files.createLink(claude.toPath(), File(guest.profile.rootfs, "opt/npm-standin/@anthropic-ai/claude-code/bin/claude").toPath())
            credentials.delete()
        }
    }

    companion object {
        /** A claude.ai sign-in as `claude auth login` stores it. */
        const val CREDENTIALS = """{"claudeAiOauth":{"accessToken":"sk-ant-oat01-x","refreshToken":"sk-ant-ort01-y","expiresAt":4102444800000,"scopes":["user:inference","user:profile"],"subscriptionType":"pro"}}"""

        @get:ClassRule
        @JvmStatic
        val guest = CliGuest()
    }
}
