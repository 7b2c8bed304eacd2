/*
 * The client's jobs, run through the client the app builds (ProtocolDetectingOpenCodeApi for a
 * connection profile) against the real OpenCode server.
 */
package com.dalvaro.andcode.core.api

import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class OpenCodeApiJobsTest {
    companion object {
        private val server = OpenCodeServer()
        private lateinit var api: ProtocolDetectingOpenCodeApi
        private val events = CopyOnWriteArrayList<OpenCodeEvent>()
        private val scope = CoroutineScope(Dispatchers.IO)
        private lateinit var collector: Job

        @BeforeClass @JvmStatic
        fun start() {
            server.start()
            api = ProtocolDetectingOpenCodeApi(server.profile())
            collector = scope.launch { api.events().collect { events.add(it) } }
            runBlocking { awaitEvent { it == OpenCodeEvent.ServerConnected } }
        }

        @AfterClass @JvmStatic
        fun stop() {
            scope.cancel()
            server.close()
        }

        private suspend fun awaitEvent(predicate: (OpenCodeEvent) -> Boolean): OpenCodeEvent = withTimeout(30_000) {
            while (true) {
                events.firstOrNull(predicate)?.let { return@withTimeout it }
                delay(50)
            }
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
    }

    private val dir get() = server.directory.absolutePath

    @Test
    fun healthCheckFindsTheV1Server() = runBlocking<Unit> {
        val health = api.health()
        assertTrue(health.healthy)
        assertEquals("1.19.5", health.version)
        assertTrue(api.api() is OpenCodeApiClient)
    }

    @Test
    fun sessionsAreCreatedRenamedForkedArchivedAndDeleted() = runBlocking<Unit> {
        val created = api.createSession("first", dir)
        assertEquals("first", created.title)
        assertTrue(api.sessions(dir).any { it.id == created.id })
        assertEquals("renamed", api.renameSession(created.id, "renamed", dir).title)
        val fork = api.forkSession(created.id, null)
        assertFalse(fork.id == created.id)
        assertTrue(api.archiveSession(created.id, "").time.archived != null)
        assertTrue(api.sessions(dir).none { it.id == created.id })
        assertTrue(api.archivedSessions(dir).any { it.id == created.id })
        assertEquals(null, api.unarchiveSession(created.id, dir).time.archived)
        assertTrue(api.deleteSession(created.id, dir))
        assertTrue(api.sessions(dir).none { it.id == created.id })
    }

    @Test
    fun promptIsAnsweredThroughTheEventStreamAndListedInMessages() = runBlocking<Unit> {
        val session = api.createSession(null, dir)
        val answer = "[llmcode-echo stand-in] You wrote 2 words (11 characters): hello there"
        api.promptAsync(session.id, PromptRequest("hello there", "llmcode", "llmcode-echo"))
        awaitEvent { it is OpenCodeEvent.MessagePartUpdated && it.part.sessionId == session.id && it.part.text == answer }
        awaitEvent { it is OpenCodeEvent.SessionIdle && it.sessionId == session.id }
        val messages = api.messages(session.id)
        assertEquals(listOf("user", "assistant"), messages.map { it.info.role })
        assertEquals(answer, messages.last().text)
        assertTrue(api.abortSession(session.id))
    }

    @Test
    fun permissionRequestIsAnswered() = runBlocking<Unit> {
        val session = api.createSession(null, dir)
        api.promptAsync(session.id, PromptRequest("please run-bash"))
        val asked = awaitEvent { it is OpenCodeEvent.PermissionAsked && it.request.sessionId == session.id } as OpenCodeEvent.PermissionAsked
        assertEquals("bash", asked.request.permission)
        assertTrue(api.respondPermission(session.id, asked.request.id, "once", false))
        awaitEvent { it is OpenCodeEvent.PermissionReplied && it.requestId == asked.request.id }
    }

    @Test
    fun questionIsListedAndAnswered() = runBlocking<Unit> {
        val session = api.createSession(null, dir)
        api.promptAsync(session.id, PromptRequest("ask-question A B"))
        awaitEvent { it is OpenCodeEvent.QuestionAsked && it.request.sessionId == session.id }
        val question = api.pendingQuestions(dir).single { it.sessionId == session.id }
        assertEquals(listOf("A", "B"), question.questions.single().options.map { it.label })
        assertTrue(api.answerQuestion(session.id, listOf(listOf("A")), question.id))
        assertTrue(api.pendingQuestions(dir).none { it.id == question.id })
    }

    @Test
    fun providersModelsAndCredentials() = runBlocking<Unit> {
        val catalog = api.providers()
        val llmcode = catalog.all.single { it.id == "llmcode" }
        assertTrue("llmcode-echo" in llmcode.models)
        assertTrue(api.configProviders().any { it.id == "llmcode" })
        api.providerAuthMethods()
        assertTrue(api.setProviderApiKey("llmcode", "sk-test", null))
        assertTrue(api.removeProviderAuth("llmcode"))
    }

    @Test
    fun mcpServerIsAddedConnectedAndDisconnected() = runBlocking<Unit> {
        val server = buildJsonObject {
            put("name", "local")
            put("config", buildJsonObject {
                put("type", "local")
                put("command", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("true")) })
                put("enabled", false)
            })
        }
        assertEquals("disabled", api.addMcpServer(server).status)
        assertTrue(api.connectMcpServer("local"))
        assertEquals("failed", api.mcpServers().single { it.name == "local" }.status)
        assertTrue(api.disconnectMcpServer("local"))
        assertEquals("disabled", api.mcpServers().single { it.name == "local" }.status)
    }

    @Test
    fun filesAreListedReadAndFound() = runBlocking<Unit> {
        assertTrue(api.files(dir, "").any { it.name == "README.md" && it.type == "file" })
        assertEquals(File(dir, "README.md").readText().trimEnd(), api.fileContent(dir, "README.md").content.trimEnd())
        assertTrue("README.md" in api.findFiles(dir, "READ", null, null, 10))
    }

    @Test
    fun vcsStatusAndDiff() = runBlocking<Unit> {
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
        assertEquals(real, File(api.currentProject(dir).worktree).canonicalPath)
        assertEquals(real, File(api.pathInfo(dir).directory).canonicalPath)
    }
}
