package app.runtime

import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.PromptAttachment
import com.dalvaro.andcode.core.api.PromptRequest
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Antigravity selected as the app's runtime, running the agy stand-in in the local runtime's guest. */
@RunWith(RobolectricTestRunner::class)
class AntigravityRuntimeTest {
    private fun runtime(): AgentRuntime = guest.runtime(ApplicationProvider.getApplicationContext(), "antigravity-local")

    @Test
    fun promptRunsATurnWithItsToolCalls() = runBlocking {
        val runtime = runtime()
        val session = runtime.createSession(null, "/workspace")
        val idle = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(120_000) { runtime.events().filterIsInstance<OpenCodeEvent.SessionIdle>().first { it.sessionId == session.id } } }
        runtime.prompt(session.id, PromptRequest("make a file\nrun: echo made > made.txt && cat made.txt"))
        idle.await()

        val messages = runtime.messages(session.id)
        assertEquals(listOf("user", "assistant"), messages.map { it.info.role })
        val answer = messages[1]
        assertTrue(answer.text, answer.text.contains("words: make a file"))
        val tool = answer.parts.single { it.type == "tool" }
        assertEquals(JsonPrimitive("completed"), tool.state!!["status"])
        assertEquals(JsonPrimitive("made"), tool.state!!["output"])
        assertEquals("made\n", File(guest.root, "workspace/made.txt").readText())
        // the chat's title comes from its first prompt, and its next turn continues the conversation
        assertEquals("make a file", runtime.session(session.id).title)
        runtime.prompt(session.id, PromptRequest("again"))
        assertTrue(runtime.messages(session.id).last().text.contains("Turn 2"))
        // what the turn made is found by name and by content
        assertEquals(listOf("made.txt"), runtime.findFiles("made", "/workspace", null, null, 10))
        assertEquals(JsonPrimitive("made.txt"), (runtime.searchText("^made$", "/workspace").single()["path"] as JsonObject)["text"])
    }

    @Test
    fun inlineAttachmentsReachTheAgentAsFiles() = runBlocking {
        val runtime = runtime()
        val session = runtime.createSession(null, "/workspace")
        val idle = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(120_000) { runtime.events().filterIsInstance<OpenCodeEvent.SessionIdle>().first { it.sessionId == session.id } } }
        val notes = PromptAttachment("my notes.txt", "text/plain", "data:text/plain;base64," + Base64.getEncoder().encodeToString("hello notes".toByteArray()))
        runtime.prompt(session.id, PromptRequest("sum up\nrun: cat /workspace/.andcode-attachments/*/*/0-my_notes.txt", attachments = listOf(notes)))
        idle.await()

        // the prompt's first line points the agent at the staged file (its name made path-safe)
        val answer = runtime.messages(session.id)[1]
        assertTrue(answer.text, answer.text.contains("Read the attached file at /workspace/.andcode-attachments/"))
        assertEquals(JsonPrimitive("hello notes"), answer.parts.single { it.type == "tool" }.state!!["output"])
    }

    @Test
    fun modelsComeFromAgy() = runBlocking {
        val catalog = runtime().providers()
        assertEquals(listOf("claude-sonnet-4-5", "gemini-3-flash", "gemini-3-pro"), catalog.all.single().models.keys.toList())
        assertEquals("claude-sonnet-4-5", catalog.default["antigravity"])
        // and the account's usage limits (agy --print /usage)
        val runner = (runtime() as AntigravityBackend).store
        val usage = CliProbe(runner, guest.profile, File(guest.root, "workspace"), 1)() as AntigravityCompanion
        val group = usage.groups.single()
        assertEquals("stand-in-plan", group.slug)
        assertTrue(group.fiveHour!!.usedPercent < 100f && group.sevenDay!!.resetAtEpochSec!! > System.currentTimeMillis() / 1000)
    }

    @Test
    fun addedMcpServersAreListed() = runBlocking {
        val runtime = runtime()
        runtime.addMcpServer(buildJsonObject { put("name", "docs"); put("url", "http://127.0.0.1:9/mcp") })
        runtime.addMcpServer(buildJsonObject { put("name", "files"); put("command", "npx -y files-mcp") })
        val servers = runtime.mcpServers().associateBy { it.name }
        assertEquals("remote", servers.getValue("docs").type)
        assertEquals("npx -y files-mcp", servers.getValue("files").command)
        assertTrue(runtime.disconnectMcpServer("docs"))
        assertEquals(listOf("files"), runtime.mcpServers().map { it.name })
    }

    @Test
    fun gitChangesOfTheWorkspace() = runBlocking {
        guest.sh("mkdir -p repo && cd repo && git init -q -b main && echo one > a.txt && git add a.txt && git -c user.name=t -c user.email=t@t commit -qm one && echo two >> a.txt && echo new > b.txt")
        val runtime = runtime()
        assertEquals("main", runtime.vcsInfo("/workspace/repo").branch)
        val status = runtime.vcsStatus("/workspace/repo").associateBy { it.path }
        assertEquals("modified", status.getValue("a.txt").status)
        assertEquals(1, status.getValue("a.txt").additions)
        assertEquals("added", status.getValue("b.txt").status)
        val diff = runtime.vcsDiff("/workspace/repo", "unified", 0).single()
        assertEquals("a.txt", diff.path)
        assertTrue(diff.patch!!.contains("+two"))
        // a file renamed within its folder and then edited keeps its line counts (numstat's "src/{a.kt => b.kt}")
        guest.sh("cd repo && mkdir src && printf '1\\n2\\n3\\n4\\n' > src/a.kt && git add src && git -c user.name=t -c user.email=t@t commit -qm src && git mv src/a.kt src/b.kt && echo 5 >> src/b.kt")
        val renamed = runtime.vcsStatus("/workspace/repo").single { it.path == "src/b.kt" }
        assertEquals("modified", renamed.status)
        assertEquals(1 to 0, renamed.additions to renamed.deletions)
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val guest = CliGuest()
    }
}
