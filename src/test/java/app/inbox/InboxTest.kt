/*
 * The inbox against the real OpenCode server: a chat whose run asks for the bash permission is
 * listed with the request, "Allow" answers it and the run goes on to its end, and "mark all read"
 * empties the inbox. The view model follows the application's session monitor, as the inbox route
 * gets it.
 */
package app.inbox

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.inbox.ui.InboxScreen
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InboxTest : ServerScreenTest() {

    @Test fun listsTheChatWaitingForPermissionAndAnswersIt() {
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
