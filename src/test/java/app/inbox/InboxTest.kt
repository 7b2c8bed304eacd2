/*
 * The inbox against the real OpenCode server: a chat whose run asks for the bash permission is
 * listed with the request, "Allow" answers it and the run goes on to its end, and "mark all read"
 * empties the inbox. The view model follows the application's session monitor, as the inbox route
 * gets it.
 */
package app.inbox

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.inbox.ui.InboxScreen
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.testing.ComposeHost
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    companion object {
        val server = OpenCodeServer()

        @BeforeClass @JvmStatic fun start() = server.start()

        @AfterClass @JvmStatic fun stop() = server.close()
    }

    private val compose = createComposeRule()

    @get:Rule val host: RuleChain = ComposeHost.around(compose)

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /** Waits while letting the main looper run the view model's flows. */
    private fun await(millis: Long, condition: () -> Boolean) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test fun listsTheChatWaitingForPermissionAndAnswersIt() {
        RuntimeLayerTest.connect(app, server.profile())
        val vm = InboxViewModel(app.agentController, app.syncService, app.getSharedPreferences("inbox", Context.MODE_PRIVATE))
        compose.setContent {
            InboxScreen(vm.state.collectAsState().value, {}, {}, vm::respond, vm::stop, vm::reply, vm::markRead, vm::markAllRead,
                vm::consumeFailure, vm::archive, {})
        }
        val runtime = app.agentController.activeRuntime.value!!
        val session = runBlocking {
            runtime.createSession("needs you", server.directory.absolutePath).also {
                runtime.prompt(it.id, PromptRequest("run-bash echo from-the-inbox", "llmcode", "llmcode-echo"))
            }
        }
        await(60_000) { vm.state.value.chats.any { it.sessionId == session.id && it.permissions.isNotEmpty() } }
        compose.onNodeWithText("needs you").assertExists()
        compose.onNodeWithText("Allow").performClick()
        await(60_000) {
            vm.state.value.chats.any { it.sessionId == session.id && it.permissions.isEmpty() && !it.busy }
        }
        val output = runBlocking { runtime.messages(session.id) }.flatMap { it.parts }.joinToString { it.toString() }
        assertTrue(output, "from-the-inbox" in output)
        compose.onNodeWithText("Mark all read").performClick()
        await(10_000) { vm.state.value.chats.none { it.sessionId == session.id } }
    }
}
