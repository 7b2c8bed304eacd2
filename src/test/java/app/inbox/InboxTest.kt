/*
 * The inbox of the running app (MainActivity, drawer link) against the real OpenCode server: a chat
 * whose run asks for the bash permission is listed with the request, "Allow" answers it and the run
 * goes on to its end, and "mark all read" empties the inbox.
 */
package app.inbox

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        val runtime = app.agentController.activeRuntime.value!!
        val session = runBlocking {
            runtime.createSession("needs you", server.directory.absolutePath).also {
                runtime.prompt(it.id, PromptRequest("run-bash echo from-the-inbox", "llmcode", "llmcode-echo"))
            }
        }
        openPlace("Inbox", substring = true)
        await { shows("needs you") && shows("Allow") }
        compose.onNodeWithText("Allow").performClick()
        await { "from-the-inbox" in runBlocking { runtime.messages(session.id) }.flatMap { it.parts }.joinToString { it.toString() } }
        await { !shows("Allow") && !shows("Stop") }
        compose.onNodeWithText("Mark all read").performClick()
        await(10_000) { shows("Nothing needs you right now") }
    }
}
