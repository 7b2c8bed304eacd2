/*
 * The client's jobs, run through the client the app builds (ProtocolDetectingOpenCodeApi for a
 * connection profile) against the real OpenCode server. Health, prompts with their event stream,
 * permissions and questions go through the same client from the app's runtime
 * (com.dalvaro.andcode.RuntimeLayerTest); the version check picks the V1 client (OpenCodeApiRulesTest).
 */
package com.dalvaro.andcode.core.api

import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * All tests share one server and one client, so they run against the same directory and state.
 * Each test checks its own session, file or MCP server by name.
 */
class OpenCodeApiJobsTest {
    companion object {
        private val server = OpenCodeServer()
        private lateinit var api: ProtocolDetectingOpenCodeApi

        @BeforeClass @JvmStatic
        fun start() {
            server.start()
            // The client is built once, after the server has started, from the running server's
            // profile.
            api = ProtocolDetectingOpenCodeApi(server.profile())
        }

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    private val dir get() = server.directory.absolutePath

    @Test
    fun sessionsAreCreatedRenamedForkedArchivedAndDeleted() = runBlocking<Unit> {
        val created = api.createSession("first", dir)
        assertEquals("first", created.title)
        assertTrue(api.sessions(dir).any { it.id == created.id })
        assertEquals("renamed", api.renameSession(created.id, "renamed", dir).title)
        // The fork is made with no message id, and it must get a new id.
        val fork = api.forkSession(created.id, null)
        assertFalse(fork.id == created.id)
        // Archiving sets time.archived; the session then leaves the normal list and appears only
        // among archived ones.
        assertTrue(api.archiveSession(created.id, "").time.archived != null)
        assertTrue(api.sessions(dir).none { it.id == created.id })
        assertTrue(api.archivedSessions(dir).any { it.id == created.id })
        assertEquals(null, api.unarchiveSession(created.id, dir).time.archived)
        // Unarchiving cleared time.archived again, and deleting returns true.
        assertTrue(api.deleteSession(created.id, dir))
        assertTrue(api.sessions(dir).none { it.id == created.id })
    }

    @Test
    fun providersModelsAndCredentials() = runBlocking<Unit> {
        val catalog = api.providers()
        val llmcode = catalog.all.single { it.id == "llmcode" }
        assertTrue("llmcode-echo" in llmcode.models)
        assertTrue(api.configProviders().any { it.id == "llmcode" })
        // This call is only checked not to throw; the methods it returns are not asserted.
        api.providerAuthMethods()
        assertTrue(api.setProviderApiKey("llmcode", "sk-test", null))
        assertTrue(api.removeProviderAuth("llmcode"))
    }

    @Test
    fun mcpServerIsAddedConnectedAndDisconnected() = runBlocking<Unit> {
        // This local server shadows the companion's test server inside the test.
        val server = buildJsonObject {
            put("name", "local")
            put("config", buildJsonObject {
                put("type", "local")
                put("command", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("true")) })
                put("enabled", false)
            })
        }
        // Added disabled, the MCP server starts with status "disabled". Connecting then reports
        // success while its status becomes "failed", and disconnecting returns it to "disabled".
        assertEquals("disabled", api.addMcpServer(server).status)
        assertTrue(api.connectMcpServer("local"))
        assertEquals("failed", api.mcpServers().single { it.name == "local" }.status)
        assertTrue(api.disconnectMcpServer("local"))
        assertEquals("disabled", api.mcpServers().single { it.name == "local" }.status)
    }

    @Test
    fun filesAreListedReadAndFound() = runBlocking<Unit> {
        assertTrue(api.files(dir, "").any { it.name == "README.md" && it.type == "file" })
        // Both sides are trimmed at the end, so trailing newlines do not affect the comparison.
        assertEquals(File(dir, "README.md").readText().trimEnd(), api.fileContent(dir, "README.md").content.trimEnd())
        // A partial name finds the file, with at most 10 results.
        assertTrue("README.md" in api.findFiles(dir, "READ", null, null, 10))
    }

    @Test
    fun vcsStatusAndDiff() = runBlocking<Unit> {
        // Appending one line to a tracked file makes it the only changed path, with one added line
        // in the git diff. Any other change in the directory would break these assertions.
        File(dir, "src/Main.kt").appendText("// more\n")
        assertTrue(api.vcsInfo(dir).branch != null)
        assertEquals(listOf("src/Main.kt"), api.vcsStatus(dir).map { it.path })
        val diff = api.vcsDiff(dir, "git", null).single()
        assertEquals(1, diff.additions)
        assertTrue(diff.patch.orEmpty().contains("+// more"))
    }

    @Test
    fun projectsAndLocation() = runBlocking<Unit> {
        assertTrue(api.projects(dir).isNotEmpty())
        val real = server.directory.canonicalPath
        // Canonical paths are compared, so the directory still matches if the server reports it
        // through a different path to the same place.
        assertEquals(real, File(api.currentProject(dir).worktree).canonicalPath)
        assertEquals(real, File(api.pathInfo(dir).directory).canonicalPath)
    }
}
