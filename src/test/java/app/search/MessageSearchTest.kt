/*
 * Message search in the running app (MainActivity, drawer link) against the real OpenCode server:
 * a query typed into the search screen finds the session whose messages hold it, with the match in
 * its snippet, and the hit opens its session in the chat.
 */
package app.search

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageSearchTest : ServerScreenTest() {

    @Test fun queryFindsTheSessionHoldingTheTextAndOpensIt() {
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.absolutePath
        runBlocking {
            runtime.createSession("other chat", dir)
            val session = runtime.createSession("deploy notes", dir)
            runtime.prompt(session.id, PromptRequest("where is the purple-giraffe config", "llmcode", "llmcode-echo"))
            withTimeout(60_000) { while (runtime.messages(session.id).size < 2 || runtime.messages(session.id).last().text.isBlank()) delay(100) }
        }
        openPlace("Search messages")
        compose.onNodeWithTag("search-query").performTextInput("PURPLE-giraffe")
        await { shows("purple-giraffe") }
        compose.onNodeWithText("purple-giraffe", substring = true).performClick()
        await { runCatching { compose.onNodeWithTag("chat-title").assertTextEquals("deploy notes") }.isSuccess }
    }
}
