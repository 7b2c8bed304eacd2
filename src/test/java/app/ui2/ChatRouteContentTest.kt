/*
 * The chat screen of the running app: MainActivity, connected to the real OpenCode server, starts
 * at the "chat" route, whose content and view model are those the app's root builds (OpenCodeServer:
 * its model stand-in answers "[MODEL stand-in] You wrote ...: <text>"; "run-bash COMMAND" asks for a
 * permission, "ask-question OPTION..." asks a question). The tests read the screen and the server;
 * the stuck-run diagnosis, whose clock is the wall clock, is tested on the view model (app.chat.ChatSessionViewModelTest).
 */
package app.ui2

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.util.Base64
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.runtime.AgentRuntime
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.R
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.testing.OpenCodeServer
import com.dalvaro.andcode.testing.idleUntil
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.time.Duration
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
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ChatRouteContentTest {
    companion object {
        /**
         * One server is started before the class and closed after it; tests that need fresh server
         * state start their own.
         */
        private lateinit var server: OpenCodeServer

        @BeforeClass @JvmStatic
        fun start() {
            server = OpenCodeServer().apply { start() }
        }

        @AfterClass @JvmStatic
        fun stop() = server.close()

        /** A 1x1 PNG. */
        private val PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
            Base64.DEFAULT,
        )
    }

    /**
     * An empty compose rule: the activity is launched by ActivityScenario in show(), and the rule
     * only reads its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var runtime: AgentRuntime

    @After
    fun close() {
        // A test can fail before show() launches the activity, so the scenario is closed only when
        // it was set.
        if (::scenario.isInitialized) scenario.close()
        RuntimeLayerTest.disconnect(app)
    }

    /** Connects the app to the server and starts it; its start route is the chat. */
    private fun show(profile: ConnectionProfile = server.profile()) {
        // Connecting comes first so that the activity starts with a runtime, which is kept for
        // reading the server's sessions.
        RuntimeLayerTest.connect(app, profile)
        runtime = app.agentController.activeRuntime.value!!
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // show() returns only once the chat screen's node is present.
        waitForTag("chat-screen")
    }

    /** Runs the main looper (its clock 50 ms a turn) until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) = idleUntil(120_000,
        { "timed out; screen: ${rule.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.config }}" },
        { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }, condition)

    /**
     * Reads the current tree once; waiting is left to waitFor.
     */
    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitForTag(tag: String) = waitFor { shown(hasTestTag(tag)) }

    /** Whether a run is going (the screen's progress bar). */
    private val running get() = shown(hasTestTag("chat-running"))

    /** The stand-in's answer to [text] on the screen. */
    private fun answer(text: String) = hasText("): $text", substring = true) and hasAnyAncestor(hasTestTag("chat-reply"))

    private fun type(text: String) {
        rule.onNodeWithTag("chat-message-input").performTextInput(text)
        rule.onNodeWithTag("chat-send").performClick()
    }

    /** The server's history of the session whose first prompt held [prompt]. */
    private fun history(prompt: String): List<OpenCodeMessage> = runBlocking {
        // Every session's messages are fetched, and single fails unless exactly one session opens
        // with [prompt]. Tests therefore use distinct first prompts and name later turns by their
        // session's first prompt.
        runtime.sessions(null).map { runtime.messages(it.id) }.single { it.firstOrNull()?.text?.contains(prompt) == true }
    }

    /** Attaches [image] to the composer's draft through the attach button's picker. */
    private fun attach(image: Uri) {
        // The attach button starts the picker for a result; Robolectric then delivers RESULT_OK
        // with the image's URI, as a picked file would.
        rule.onNodeWithTag("chat-attach").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        }
        // The draft's attachment strip appears once the image has been read.
        waitForTag("chat-attachments")
    }

    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun aSessionOpensWithItsHistoryAndATypedPromptIsAnsweredAndCopied() {
        RuntimeLayerTest.connect(app, server.profile())
        // An earlier session is created and prompted straight on the runtime, with an explicit
        // provider and model, before the activity starts.
        val earlier = app.agentController.activeRuntime.value!!.let { runtime ->
            runBlocking { runtime.createSession("earlier", null).also { runtime.prompt(it.id, PromptRequest("from before", "llmcode", "llmcode-echo")) } }
        }
        show()
        // The drawer is opened only after the server has finished the earlier answer, so its
        // history is complete.
        waitFor { history("from before").any { it.info.role == "assistant" && it.info.time.completed != null } }
        rule.onNode(hasContentDescription("Menu")).performClick()
        waitForTag("drawer-session-${earlier.id}")
        rule.onNodeWithTag("drawer-session-${earlier.id}").performClick()
        waitFor { shown(answer("from before")) }
        rule.onNodeWithTag("chat-title").assertTextEquals("earlier")

        type("hello ui")
        // Sending clears the composer at once.
        rule.onNodeWithTag("chat-message-input").assertTextEquals("")
        waitFor { shown(answer("hello ui")) && !running }
        // The fourth copy button; the next line checks that its clip is the answer to "hello ui".
        rule.onAllNodes(hasTestTag("chat-copy"))[3].performClick()
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString().endsWith("): hello ui"))
    }

    @Test
    fun anEmptyPromptCannotBeSent() {
        show()
        // Send is disabled on an empty composer and stays so for whitespace only.
        rule.onNodeWithTag("chat-send").assertIsNotEnabled()
        rule.onNodeWithTag("chat-message-input").performTextInput("   ")
        rule.onNodeWithTag("chat-send").assertIsNotEnabled()
    }

    @Test
    fun thePermissionCardAllowsOnceAndRejectsAndTheStopButtonAbortsTheRun() {
        show()
        type("run-bash echo hi")
        waitForTag("permission-card")
        rule.onNodeWithTag("permission-once").performClick()
        waitFor { shown(hasText("The bash tool returned: hi", substring = true)) && !running }
        // Allowing once runs the tool and removes the card.
        assertFalse(shown(hasTestTag("permission-card")))

        type("run-bash echo no")
        waitForTag("permission-card")
        rule.onNodeWithTag("permission-reject").performClick()
        waitFor { !running && !shown(hasTestTag("permission-card")) }
        // A rejected permission ends the run without the tool's output.
        assertFalse(shown(hasText("The bash tool returned: no", substring = true)))

        type("run-bash echo stop")
        waitForTag("permission-card")
        // Stop is pressed while the permission is still pending.
        rule.onNodeWithTag("chat-stop").performClick()
        waitFor { !running }
        // All three prompts share one session, found by its first prompt, and the aborted run
        // leaves an abort error on one of its messages.
        waitFor { history("run-bash echo hi").any { it.info.error?.isAbort == true } }
        // The next prompt's run ends when it is answered.
        type("after stop")
        waitFor { shown(answer("after stop")) && !running }
    }

    @Test
    fun inInterruptModeANewMessageAbortsTheRunAndIsAnswered() {
        show()
        type("run-bash echo slowly")
        waitForTag("permission-card")
        // In the default send behaviour, a message typed while a run waits on permission aborts
        // that run.
        type("instead")
        waitFor { shown(answer("instead")) && !running }
        assertTrue(history("run-bash echo slowly").any { it.info.error?.isAbort == true })
    }

    @Test
    fun theQuestionFormSendsThePickedAnswer() {
        show()
        type("ask-question A B")
        // Option tags are question-option- followed by the option text.
        waitForTag("question-option-A")
        rule.onNodeWithTag("question-option-A").performClick()
        waitFor { !running }
        assertFalse(shown(hasTestTag("question-card")))
        assertFalse(shown(hasTestTag("chat-error")))
        val tool = history("ask-question A B").flatMap { it.parts }.single { it.tool == "question" }
        // The tool part's status is a JSON string, so its toString keeps the quotes.
        assertEquals("\"completed\"", tool.state!!["status"].toString())
    }

    @Test
    fun inQueueModeAQueuedMessageIsCancelledOrGoesOutAfterTheRun() {
        show()
        rule.onNodeWithTag("chat-send-behavior").performClick()
        // Waits until the toggle has reached the stored settings before typing.
        waitFor { app.settingsRepository.settings.value.sendBehavior == "queue" }
        type("run-bash echo queue")
        waitForTag("permission-card")
        type("later")
        waitForTag("queued-cancel")
        // Cancelling removes the queued message; the assert below shows "later" never reached the
        // server.
        rule.onNodeWithTag("queued-cancel").performClick()
        assertFalse(shown(hasTestTag("queued-cancel")))
        type("second")
        waitForTag("queued-cancel")
        // An image attached to the draft while "second" waits stays in the composer when "second" goes out.
        val image = Uri.parse("content://app.chat.test/draft.png")
        // The content resolver serves the PNG bytes for this URI, so the attach flow can read it.
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(PNG))
        attach(image)
        // Allowing the pending permission lets the run finish, after which "second" goes out.
        rule.onNodeWithTag("permission-once").performClick()
        waitFor { shown(answer("second")) && !running }
        assertFalse(history("run-bash echo queue").any { it.text.contains("later") })
        assertTrue("the draft's image was lost when the queued message went out", shown(hasTestTag("chat-attachments")))
        type("with draft")
        waitFor { shown(answer("with draft")) && !running }
        // The message holding "with draft" also carries, as a file part, the image kept in the
        // draft.
        val sent = history("run-bash echo queue").single { it.parts.any { part -> part.text == "with draft" } }
        assertTrue(sent.parts.any { it.type == "file" })
    }

    @Test
    fun anAttachedImageAndPastedTextGoOutWithThePrompt() {
        show()
        val image = Uri.parse("content://app.chat.test/picture.png")
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(PNG))
        attach(image)
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "see picture"))
        rule.onNodeWithTag("chat-paste").performClick()
        rule.onNodeWithTag("chat-message-input").assertTextEquals("see picture")
        rule.onNodeWithTag("chat-send").performClick()
        waitFor { shown(answer("see picture")) && !running }
        assertFalse(shown(hasTestTag("chat-attachments")))
        val parts = history("see picture").first().parts
        // The image goes out as a file part with mime image/jpeg, though the attached bytes are a
        // PNG.
        assertTrue(parts.any { it.type == "file" && it.mime == "image/jpeg" })
        assertTrue(parts.any { it.text == "see picture" })
    }

    @Test
    fun theModelAndAgentArePickedForTheChat() {
        // Hiding llmcode-echo before launch keeps it out of the model picker.
        app.settingsRepository.toggleHiddenModel("llmcode", "llmcode-echo")
        show()
        rule.onNodeWithTag("chat-model").performClick()
        // Model entries are tagged model-<provider>/<model>.
        waitForTag("model-llmcode/deepseek-flash")
        assertFalse(shown(hasTestTag("model-llmcode/llmcode-echo")))
        rule.onNodeWithTag("model-llmcode/deepseek-flash").performClick()
        rule.onNodeWithText("DeepSeek Flash").assertExists()
        rule.onNodeWithTag("chat-agent").performClick()
        waitForTag("agent-plan")
        rule.onNodeWithTag("agent-plan").performClick()
        rule.onNodeWithText("plan").assertExists()
        val settings = app.settingsRepository.settings.value
        // Picking the model and agent stores them in the settings.
        assertEquals(listOf("llmcode", "deepseek-flash", "plan"), listOf(settings.providerId, settings.modelId, settings.agentId))
        // The next prompt goes with them.
        type("with plan")
        // The reply text names the model that answered.
        waitFor { shown(hasText("[deepseek-flash stand-in]", substring = true)) && !running }
        val sessionId = history("with plan").first().info.sessionId
        // The server's raw message list for the session is read over HTTP; its first entry's info
        // holds the agent and model the prompt went with.
        val body = OkHttpClient().newCall(Request.Builder().url(server.profile().baseUrl + "session/$sessionId/message").build())
            .execute().body!!.string()
        val user = Json.parseToJsonElement(body).jsonArray.first().jsonObject["info"]!!.jsonObject
        assertEquals("plan", user["agent"]!!.jsonPrimitive.content)
        assertEquals("deepseek-flash", user["model"]!!.jsonObject["modelID"]!!.jsonPrimitive.content)
    }

    @Test
    fun theStoredModelAndAgentGoWithAPrompt() {
        // As the account's sign-in stores its model and the OpenCode page its agent.
        app.settingsRepository.setActiveModel("llmcode", "deepseek-flash")
        app.settingsRepository.setAgentId("plan")
        show()
        rule.onNodeWithTag("chat-agent").assertTextEquals("plan")
        type("stored choice")
        waitFor { shown(hasText("[deepseek-flash stand-in]", substring = true)) && !running }
    }

    @Test
    fun aPermissionGivenAlwaysIsNotAskedAgain() {
        // The server keeps an "always" for good, so this test has a server of its own.
        OpenCodeServer().apply { start() }.use { own ->
            show(own.profile())
            type("run-bash echo first")
            waitForTag("permission-always")
            rule.onNodeWithTag("permission-always").performClick()
            waitFor { !running && !shown(hasTestTag("permission-card")) }
            type("run-bash echo second")
            waitFor { shown(hasText("The bash tool returned: second", substring = true)) && !running }
            // The second bash call runs without a card.
            assertFalse(shown(hasTestTag("permission-card")))
        }
    }

    @Test
    fun afterTheServerDropsTheChatReconnectsAndSendsAgain() {
        Proxy(URI(server.baseUrl).port).use { proxy ->
            show(server.profile().copy(baseUrl = "http://127.0.0.1:${proxy.port}/"))
            type("before")
            waitFor { shown(answer("before")) && !running }
            // Dropping closes every relayed connection and refuses new ones, so the next send
            // loses its connection.
            proxy.drop()
            type("during")
            waitForTag("chat-connection-lost")
            rule.onNodeWithTag("chat-error").assertExists()
            // Once the proxy accepts again, the connection-lost marker must clear without a
            // restart.
            proxy.resume()
            waitFor { !shown(hasTestTag("chat-connection-lost")) }
            type("after")
            waitFor { shown(answer("after")) && !running }
        }
    }

    @Test
    fun dictatedSpeechBecomesTheComposersText() {
        show()
        // Voice input needs the microphone permission granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithTag("chat-voice").performClick()
        // Read on each call, since a new recognizer may replace the last one.
        val recognizer = { ShadowSpeechRecognizer.getLatestSpeechRecognizer() }
        // Waits until the recognizer has been started with an intent.
        waitFor { recognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        // Builds the results bundle a recognizer hands back, holding one recognized phrase.
        val heard = { text: String -> Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) } }
        val first = recognizer()
        shadowOf(first).triggerOnResults(heard("hello voice"))
        waitFor { shown(hasTestTag("chat-message-input") and hasText("hello voice")) }
        // Sent while listening: the next round's words alone fill the composer.
        rule.onNodeWithTag("chat-send").performClick()
        // Sending while listening makes a new recognizer that starts listening again.
        waitFor { recognizer() !== first && shadowOf(recognizer()).lastRecognizerIntent != null }
        shadowOf(recognizer()).triggerOnResults(heard("again"))
        waitFor { shown(hasTestTag("chat-message-input") and hasText("again")) }
        rule.onNodeWithTag("chat-voice").performClick()
        // Tapping voice again stops listening, and the button's text returns to the start label.
        waitFor { shown(hasTestTag("chat-voice") and hasText(app.getString(R.string.chat_voice_start))) }
    }

    /** A loopback TCP relay to the server that can drop its connections and refuse new ones. */
    private class Proxy(private val target: Int) : AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, read back into port; the backlog is 50 and only
         * loopback is bound.
         */
        private val listener = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
        val port = listener.localPort
        /**
         * Written by the test thread and read by the accept thread.
         */
        @Volatile private var open = true
        /**
         * Copy-on-write, since the accept thread adds sockets while drop iterates them on the test
         * thread.
         */
        private val sockets = java.util.concurrent.CopyOnWriteArrayList<Socket>()

        init {
            Thread {
                while (!listener.isClosed) {
                    // accept throws once the listener is closed, which ends the loop.
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    // While dropped, new clients are closed as soon as they are accepted.
                    if (!open) { client.close(); continue }
                    // Each client gets its own upstream connection to the target port.
                    val upstream = Socket().apply { connect(InetSocketAddress("127.0.0.1", target)) }
                    sockets += client
                    sockets += upstream
                    // One thread per direction relays the bytes.
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }.apply { isDaemon = true }.start()
        }

        private fun pipe(from: Socket, to: Socket) = Thread {
            // Copies until end of stream or an error, then closes both sockets, which also ends
            // the other direction's thread.
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close() }
            runCatching { to.close() }
        }.apply { isDaemon = true }.start()

        fun drop() {
            open = false
            // Closing the sockets makes the pipe threads' copies fail, so they stop.
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
        }

        fun resume() {
            // Only new connections are allowed again; those dropped stay closed.
            open = true
        }

        override fun close() {
            // Dropping first closes relayed connections before the listener stops accepting.
            drop()
            listener.close()
        }
    }

    @Test
    fun typingASlashOffersTheRuntimesCommands() {
        show()
        // The first command the runtime lists, asked of the server directly.
        val name = runBlocking { runtime.commands() }.first().name
        rule.onNodeWithTag("chat-message-input").performTextInput("/")
        waitForTag("slash-$name")
        rule.onNodeWithTag("slash-$name").performClick()
        // Picking a suggestion fills the composer with a slash, the name and a space, and closes
        // the list.
        rule.onNodeWithTag("chat-message-input").assertTextEquals("/$name ")
        assertFalse(shown(hasTestTag("slash-suggestions")))
    }
}
