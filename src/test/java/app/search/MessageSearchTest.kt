/*
 * Message search against the real OpenCode server: the sessions of every runtime come from the
 * app's loader (runtimeSessionRefLoader), their texts through the message cache; a query typed into
 * the search screen finds the session whose messages hold it, with the match in its snippet, and
 * the hit opens its session.
 */
package app.search

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.sync.CatalogRepository
import app.sync.MessageSearchHit
import app.ui2.ActionFunctionAdapter
import app.ui2.runtimeSessionRefLoader
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageSearchTest : ServerScreenTest() {

    @Test fun queryFindsTheSessionHoldingTheTextAndOpensIt() {
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.absolutePath
        val wanted = runBlocking {
            runtime.createSession("other chat", dir)
            val session = runtime.createSession("deploy notes", dir)
            runtime.prompt(session.id, PromptRequest("where is the purple-giraffe config", "llmcode", "llmcode-echo"))
            withTimeout(60_000) { while (runtime.messages(session.id).size < 2 || runtime.messages(session.id).last().text.isBlank()) delay(100) }
            session
        }
        val vm = SearchViewModel(CatalogRepository({ null }), { app.agentController.runtimes.value }, runtimeSessionRefLoader(app), "")
        var opened: MessageSearchHit? = null
        compose.setContent {
            // The route's query callback (ActionFunctionAdapter kind 0).
            SearchScreen(vm.state.collectAsState().value, ActionFunctionAdapter(0, vm) as (String) -> Unit, {}, { opened = it }, {})
        }
        compose.onNodeWithTag("search-query").performTextInput("PURPLE-giraffe")
        await { !vm.state.value.isSearching }
        val hit = vm.state.value.results.single()
        assertEquals(wanted.id, hit.ref.session.id)
        assertTrue(hit.messageMatches >= 1)
        assertTrue(hit.snippet, hit.snippet.substring(hit.snippetMatchStart).startsWith("purple-giraffe"))
        compose.onNodeWithText("deploy notes").performClick()
        assertEquals(wanted.id, opened?.ref?.session?.id)
    }
}
