/*
 * The chat screen (the "chat" route's content) hosted in a NavHost in the app's activity, over the view model
 * as the app builds it, against the real OpenCode server (OpenCodeServer: its model stand-in
 * answers "[MODEL stand-in] You wrote ...: <text>"; "run-bash COMMAND" asks for a permission,
 * "ask-question OPTION..." asks a question).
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
import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import app.chat.ChatSessionViewModel
import app.chat.ChatTestApp
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.ByteArrayInputStream
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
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
import com.dalvaro.andcode.testing.idleUntil
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class ChatRouteContentTest {
    companion object {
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

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: ChatSessionViewModel

    @After
    fun clear() {
        if (::vm.isInitialized) vm.viewModelScope.cancel()
    }

    /** Shows the chat route's content for a fresh chat, as AppNavGraph would. */
    private fun show(sendBehavior: String = "interrupt") {
        val app = ChatTestApp.app
        vm = ChatTestApp.viewModel(ChatTestApp.runtime(server.profile()), server.directory, sendBehavior)
        val activity = rule.activity
        val route = ChatRouteContent(
            mutableStateOf(null), app, vm, "New chat", "", null, mutableStateOf(null), mutableStateOf(null),
            NavHostController(activity), null, {}, null, null, {}, null, MainScope(), DrawerState(DrawerValue.Closed),
            emptyList<Any>(), mutableStateOf(TextFieldValue()), activity, server.directory, MainScope(), mutableStateOf(emptyList()),
            mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(null),
            mutableStateOf(null),
        )
        // The activity already shows the app's content; the chat route replaces it, its content
        // object called as NavHost calls a route's content (scope, entry, composer, changed).
        rule.runOnUiThread {
            activity.setContent {
                MaterialTheme { NavHost(rememberNavController(), "chat") { composable("chat") { route(this, it, currentComposer, 0) } } }
            }
        }
        waitFor { vm.state.value.isSessionReady }
    }

    /** Runs the main looper (its clock 50 ms a turn) until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) = idleUntil(120_000,
        { "timed out; screen: ${rule.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.config }}; state: ${vm.state.value}" },
        { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }, condition)

    private fun waitForTag(tag: String) = waitFor { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the stand-in's answer to [text] and returns it. */
    private fun waitForAnswer(text: String): String {
        val answer = { vm.state.value.messages.firstOrNull { !it.isUser && it.text.endsWith("): $text") }?.text }
        waitFor { rule.onAllNodesWithTag("chat-reply").fetchSemanticsNodes().isNotEmpty() && answer() != null }
        return answer()!!
    }

    private fun type(text: String) {
        rule.onNodeWithTag("chat-message-input").performTextInput(text)
        rule.onNodeWithTag("chat-send").performClick()
    }

    private val clipboard get() = ChatTestApp.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun aTypedPromptIsAnsweredAndTheAnswerCanBeCopied() {
        show()
        type("hello ui")
        val answer = waitForAnswer("hello ui")
        rule.onNode(hasText(answer) and hasAnyAncestor(hasTestTag("chat-reply"))).assertExists()
        rule.onNodeWithTag("chat-message-input").assertTextEquals("")
        waitFor { !vm.state.value.isRunning }
        rule.onAllNodesWithTag("chat-copy")[1].performClick()
        assertEquals(answer, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun anEmptyPromptCannotBeSent() {
        show()
        rule.onNodeWithTag("chat-send").assertIsNotEnabled()
        rule.onNodeWithTag("chat-message-input").performTextInput("   ")
        rule.onNodeWithTag("chat-send").assertIsNotEnabled()
    }

    @Test
    fun thePermissionCardAllowsOnce() {
        show()
        type("run-bash echo hi")
        waitForTag("permission-card")
        rule.onNodeWithTag("permission-once").performClick()
        waitFor { vm.state.value.messages.any { it.text.endsWith("The bash tool returned: hi") } && !vm.state.value.isRunning }
        assertTrue(rule.onAllNodesWithTag("permission-card").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theQuestionFormSendsThePickedAnswer() {
        show()
        type("ask-question A B")
        waitForTag("question-option-A")
        rule.onNodeWithTag("question-option-A").performClick()
        waitFor { !vm.state.value.isRunning }
        assertTrue(rule.onAllNodesWithTag("question-card").fetchSemanticsNodes().isEmpty())
        assertTrue(vm.state.value.errorMessage == null)
    }

    @Test
    fun inQueueModeAQueuedMessageIsCancelledAndTheRunStopped() {
        show(sendBehavior = "interrupt")
        rule.onNodeWithTag("chat-send-behavior").performClick()
        waitFor { vm.sendBehavior.value == "queue" }
        type("run-bash echo queue")
        waitForTag("permission-card")
        type("later")
        waitForTag("queued-cancel")
        rule.onNodeWithTag("queued-cancel").performClick()
        assertTrue(rule.onAllNodesWithTag("queued-cancel").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithTag("chat-stop").performClick()
        waitFor { rule.onAllNodesWithTag("chat-running").fetchSemanticsNodes().isEmpty() }
        val history = runBlocking { vm.client!!.messages(vm.state.value.activeSessionId!!) }
        assertFalse(history.any { it.text.contains("later") })
    }

    @Test
    fun anAttachedImageAndPastedTextGoOutWithThePrompt() {
        show()
        val image = Uri.parse("content://app.chat.test/picture.png")
        shadowOf(ChatTestApp.app.contentResolver).registerInputStream(image, ByteArrayInputStream(PNG))
        rule.onNodeWithTag("chat-attach").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        waitForTag("chat-attachments")
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "see picture"))
        rule.onNodeWithTag("chat-paste").performClick()
        rule.onNodeWithTag("chat-message-input").assertTextEquals("see picture")
        rule.onNodeWithTag("chat-send").performClick()
        waitFor { !vm.state.value.isRunning && vm.state.value.messages.size >= 2 }
        assertTrue(vm.state.value.messages.first().attachmentPreviews.isNotEmpty())
        val history = runBlocking { vm.client!!.messages(vm.state.value.activeSessionId!!) }
        val parts = history.first().parts
        assertTrue(parts.any { it.type == "file" && it.mime == "image/jpeg" })
        assertTrue(parts.any { it.text == "see picture" })
    }

    @Test
    fun theModelAndAgentArePickedForTheChat() {
        show()
        rule.onNodeWithTag("chat-model").performClick()
        waitForTag("model-llmcode/deepseek-flash")
        rule.onNodeWithTag("model-llmcode/deepseek-flash").performClick()
        rule.onNodeWithText("DeepSeek Flash").assertExists()
        rule.onNodeWithTag("chat-agent").performClick()
        waitForTag("agent-plan")
        rule.onNodeWithTag("agent-plan").performClick()
        rule.onNodeWithText("plan").assertExists()
        val settings = ChatTestApp.app.settingsRepository.settings.value
        assertEquals(listOf("llmcode", "deepseek-flash", "plan"), listOf(settings.providerId, settings.modelId, settings.agentId))
        assertEquals("plan", vm.state.value.modelName)
    }

    @Test
    fun dictatedSpeechBecomesTheComposersText() {
        show()
        shadowOf(ChatTestApp.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithTag("chat-voice").performClick()
        val recognizer = { ShadowSpeechRecognizer.getLatestSpeechRecognizer() }
        waitFor { recognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello voice")) }
        shadowOf(recognizer()).triggerOnResults(heard)
        waitFor { vm.state.value.draftText == "hello voice" }
        rule.onNodeWithTag("chat-message-input").assertTextEquals("hello voice")
        rule.onNodeWithTag("chat-voice").performClick()
        waitFor { !vm.state.value.isListening }
    }

    @Test
    fun typingASlashOffersTheRuntimesCommands() {
        show()
        waitFor { vm.state.value.commands.isNotEmpty() }
        val name = vm.state.value.commands.first().name
        rule.onNodeWithTag("chat-message-input").performTextInput("/")
        waitForTag("slash-$name")
        rule.onNodeWithTag("slash-$name").performClick()
        rule.onNodeWithTag("chat-message-input").assertTextEquals("/$name ")
        assertTrue(rule.onAllNodesWithTag("slash-suggestions").fetchSemanticsNodes().isEmpty())
    }
}
