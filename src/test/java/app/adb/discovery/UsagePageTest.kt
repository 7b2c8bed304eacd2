/*
 * The "usage" page of the running app (MainActivity, opened from the drawer's Usage) against the
 * OpenCode server: an answered session's tokens show, and its row opens it in the chat.
 */
package app.adb.discovery

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.dalvaro.andcode.RuntimeLayerTest.Companion.answeredSession
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsagePageTest : ServerScreenTest() {
    @Test
    fun theDrawerOpensUsageWhoseSessionRowOpensTheChat() {
        val runtime = app.agentController.activeRuntime.value!!
        val session = runBlocking { answeredSession(runtime, "count my tokens", server.directory.absolutePath) }
        openPlace("Usage")
        await { shows("1 of 1 sessions") }
        assertFalse(shows("0 tokens in, 0 out"))
        compose.onNodeWithTag("usage-" + session.id).performClick()
        await { shownTag("chat-screen") && app.sessionSelection().selected.value == session.id }
    }
}
