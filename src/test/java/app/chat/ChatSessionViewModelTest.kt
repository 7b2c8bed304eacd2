/*
 * The chat view model's jobs against the real OpenCode server (OpenCodeServer: its model
 * stand-in, stubs/llmcode, answers "[MODEL stand-in] You wrote ...: <text>", and asks for the bash
 * permission or a question on "run-bash COMMAND" / "ask-question OPTION..."). The view model is built as the app builds it: the runtime is the active one of
 * AgentController for a stored connection, the settings repository is the application's.
 */
package app.chat

import android.os.Looper
import androidx.lifecycle.viewModelScope
import app.diagnostics.StuckReason
import app.runtime.AgentRuntime
import app.runtime.PermissionChoice
import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.dalvaro.andcode.testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class ChatSessionViewModelTest {
    companion object {
        private lateinit var server: OpenCodeServer

        @BeforeClass @JvmStatic
        fun start() {
            server = OpenCodeServer().apply { start() }
        }

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    private val models = mutableListOf<ChatSessionViewModel>()

    @After
    fun clear() = models.forEach { it.viewModelScope.cancel() }

    private fun runtime(url: String = server.profile().baseUrl): AgentRuntime =
        ChatTestApp.runtime(server.profile().copy(baseUrl = url))

    private fun viewModel(
        sendBehavior: String = "interrupt",
        runtime: AgentRuntime = runtime(),
        directory: File = server.directory,
    ): ChatSessionViewModel =
        ChatTestApp.viewModel(runtime, directory, sendBehavior).also {
            models += it
            await { it.state.value.isSessionReady }
        }

    // The main looper's clock moves 50 ms a turn, so the view model's delays pass too.
    private fun await(timeoutMs: Long = 120_000, condition: () -> Boolean) = idleUntil(timeoutMs,
        { "timed out; state: ${models.lastOrNull()?.state?.value}" },
        { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }, condition)

    private fun ChatSessionViewModel.texts() = state.value.messages.map { (if (it.isUser) "> " else "") + it.text }

    private fun ChatSessionViewModel.send(text: String) = sendMessage(text, null, null, false)

    /** Whether an answer of the stand-in to [text] is shown. */
    private fun ChatSessionViewModel.answered(text: String) = texts().any { !it.startsWith("> ") && it.endsWith("): $text") }

    @Test
    fun aSentPromptStreamsItsAnswerAndTheSessionOpensWithItsHistory() {
        val vm = viewModel()
        vm.send("hello there")
        await { vm.texts().size == 2 && vm.answered("hello there") && !vm.state.value.isRunning }
        val texts = vm.texts()
        val sessionId = vm.state.value.activeSessionId!!

        val other = viewModel()
        other.openSession(sessionId, "", directory = null)
        await { !other.state.value.isLoadingMessages }
        assertEquals(texts, other.texts())
        assertTrue(other.state.value.messages.none { it.isStreaming })
    }

    @Test
    fun anEmptyPromptIsNotSent() {
        val vm = viewModel()
        vm.send("  \n ")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.state.value.activeSessionId)
        assertTrue(vm.state.value.messages.isEmpty())
        assertFalse(vm.state.value.isRunning)
    }

    @Test
    fun inQueueModeAMessageWaitsForTheRunAndGoesOutAfterThePermissionIsGivenOnce() {
        val vm = viewModel(sendBehavior = "queue")
        vm.send("run-bash echo please")
        await { vm.state.value.pendingPermissions.isNotEmpty() }
        vm.send("second")
        assertEquals(listOf("second"), vm.state.value.queuedMessages.map { it.displayText })
        assertEquals("> second", vm.texts().last())

        vm.respondToPermission(vm.state.value.pendingPermissions.single().id, PermissionChoice.ONCE, false)
        await { vm.answered("second") && !vm.state.value.isRunning }
        assertTrue(vm.state.value.queuedMessages.isEmpty())
        assertTrue(vm.state.value.pendingPermissions.isEmpty())
    }

    @Test
    fun aCancelledQueuedMessageIsNeverSentAndARejectedPermissionEndsTheRun() {
        val vm = viewModel(sendBehavior = "queue")
        vm.send("run-bash echo now")
        await { vm.state.value.pendingPermissions.isNotEmpty() }
        vm.send("never")
        vm.cancelQueuedMessage(vm.state.value.queuedMessages.single().id)
        assertTrue(vm.state.value.queuedMessages.isEmpty())
        assertFalse("> never" in vm.texts())

        vm.respondToPermission(vm.state.value.pendingPermissions.single().id, PermissionChoice.REJECT, false)
        await { !vm.state.value.isRunning }
        val history = runBlocking { vm.client!!.messages(vm.state.value.activeSessionId!!) }
        assertTrue(history.none { it.text.contains("never") })
    }

    @Test
    fun inInterruptModeANewMessageAbortsTheRunAndIsAnswered() {
        val vm = viewModel(sendBehavior = "interrupt")
        vm.send("run-bash echo slowly")
        await { vm.state.value.pendingPermissions.isNotEmpty() }
        vm.send("instead")
        await { vm.answered("instead") && !vm.state.value.isRunning }
        val history = runBlocking { vm.client!!.messages(vm.state.value.activeSessionId!!) }
        assertTrue(history.any { it.info.error?.isAbort == true })
    }

    @Test
    fun stoppingAbortsTheRun() {
        val vm = viewModel()
        vm.send("run-bash echo stop")
        await { vm.state.value.pendingPermissions.isNotEmpty() }
        vm.stopRun()
        await { !vm.state.value.isRunning }
        val sessionId = vm.state.value.activeSessionId!!
        await { runBlocking { vm.client!!.messages(sessionId) }.any { it.info.error?.isAbort == true } }
    }

    @Test
    fun aPermissionGivenAlwaysIsNotAskedAgain() {
        // The server keeps an "always" for good, so this test has a server of its own.
        val own = OpenCodeServer().apply { start() }
        try {
            alwaysAllowed(viewModel(runtime = runtime(own.profile().baseUrl), directory = own.directory))
        } finally {
            own.close()
        }
    }

    private fun alwaysAllowed(vm: ChatSessionViewModel) {
        vm.send("run-bash echo first")
        await { vm.state.value.pendingPermissions.isNotEmpty() }
        vm.respondToPermission(vm.state.value.pendingPermissions.single().id, PermissionChoice.ALWAYS, true)
        await { !vm.state.value.isRunning }
        vm.send("run-bash echo second")
        await { vm.state.value.messages.count { !it.isUser && !it.isStreaming } >= 2 && !vm.state.value.isRunning }
        assertTrue(vm.state.value.pendingPermissions.isEmpty())
    }

    @Test
    fun aQuestionIsAnsweredFromItsForm() {
        val vm = viewModel()
        vm.send("ask-question A B")
        await { vm.state.value.pendingQuestions.isNotEmpty() }
        val question = vm.state.value.pendingQuestions.single()
        assertEquals(listOf("A", "B"), question.questions.single().options.map { it.label })
        vm.answerQuestion(question.id, "B")
        await { !vm.state.value.isRunning }
        val history = runBlocking { vm.client!!.messages(vm.state.value.activeSessionId!!) }
        val tool = history.flatMap { it.parts }.single { it.tool == "question" }
        assertEquals("completed", tool.state!!["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun thePickedModelAndAgentGoWithThePrompt() {
        val vm = viewModel()
        vm.applyRunConfig("llmcode", "deepseek-flash", "plan", 0L, null, false, null)
        vm.send("with plan")
        await { vm.texts().any { it.startsWith("[deepseek-flash stand-in]") && "with plan" in it } && !vm.state.value.isRunning }
        val body = OkHttpClient().newCall(
            Request.Builder().url(server.profile().baseUrl + "session/${vm.state.value.activeSessionId}/message").build(),
        ).execute().body!!.string()
        val user = Json.parseToJsonElement(body).jsonArray.first().jsonObject["info"]!!.jsonObject
        assertEquals("plan", user["agent"]!!.jsonPrimitive.content)
        assertEquals("deepseek-flash", user["model"]!!.jsonObject["modelID"]!!.jsonPrimitive.content)
    }

    @Test
    fun aQuietRunWaitingForPermissionIsDiagnosedAsSuch() {
        val vm = viewModel()
        vm.send("run-bash echo wait")
        await { vm.state.value.pendingPermissions.isNotEmpty() }
        vm.lastActivityAt = System.currentTimeMillis() - 200_000L
        vm.throttledRefresh()
        await { vm.state.value.stuckDiagnosis != null }
        assertEquals(StuckReason.AWAITING_PERMISSION, vm.state.value.stuckDiagnosis!!.reason)
    }

    @Test
    fun afterTheServerDropsTheChatReconnectsAndSendsAgain() {
        val proxy = Proxy(URI(server.baseUrl).port)
        try {
            val vm = viewModel(runtime = runtime("http://127.0.0.1:${proxy.port}/"))
            vm.send("before")
            await { vm.answered("before") && !vm.state.value.isRunning }
            proxy.drop()
            vm.send("during")
            await { vm.state.value.isConnectionLost }
            assertTrue(vm.state.value.errorMessage != null)
            proxy.resume()
            await { !vm.state.value.isConnectionLost }
            vm.send("after")
            await { vm.answered("after") && !vm.state.value.isRunning }
        } finally {
            proxy.close()
        }
    }

    /** A loopback TCP relay to the server that can drop its connections and refuse new ones. */
    private class Proxy(private val target: Int) : AutoCloseable {
        private val listener = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
        val port = listener.localPort
        @Volatile private var open = true
        private val sockets = java.util.concurrent.CopyOnWriteArrayList<Socket>()

        init {
            Thread {
                while (!listener.isClosed) {
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    if (!open) { client.close(); continue }
                    val upstream = Socket().apply { connect(InetSocketAddress("127.0.0.1", target)) }
                    sockets += client
                    sockets += upstream
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }.apply { isDaemon = true }.start()
        }

        private fun pipe(from: Socket, to: Socket) = Thread {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close() }
            runCatching { to.close() }
        }.apply { isDaemon = true }.start()

        fun drop() {
            open = false
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
        }

        fun resume() {
            open = true
        }

        override fun close() {
            drop()
            listener.close()
        }
    }
}
