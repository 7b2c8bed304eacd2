/*
 * Adds a remote MCP server through the settings page and completes its OAuth sign-in. The server
 * first reports needs_auth, and Authenticate opens an authorization URL. McpOAuthServer.approve
 * visits that URL and returns the code. A wrong code is rejected first; the real code typed into
 * the page then turns the status to connected.
 */
package app.settings2

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalvaro.andcode.testing.McpOAuthServer
import com.dalvaro.andcode.testing.ServerScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A dialog with a text field never idles at some screen sizes (robolectric#8460); this one is known to work.
@Config(qualifiers = "w320dp-h470dp")
class McpOAuthTest : ServerScreenTest() {
    companion object {
        @get:ClassRule @JvmStatic val mcp = McpOAuthServer()
    }

    /**
     * runCatching turns a failed exact-text assertion into false, so the check can be polled
     * inside await.
     */
    private fun shownExactly(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    @Test
    fun aRemoteServerThatAsksForOAuthIsSignedInWithTheCodeFromItsAuthorizationPage() {
        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
        await { shows("MCP servers") }
        compose.onNodeWithText("MCP servers").performScrollTo().performClick()
        // The add button appears only once the MCP page has loaded.
        await { runCatching { compose.onNodeWithContentDescription("Add MCP server").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Add MCP server").performClick()
        compose.onNodeWithText("Name").performTextInput("docs")
        compose.onNodeWithText("URL (remote server)").performTextInput(mcp.url)
        compose.onNodeWithText("Add").performClick()
        await { shownExactly("needs_auth") }

        // Authenticate opens OpenCode's authorization URL in the browser; the browser's visit gives the code.
        compose.onNodeWithText("Authenticate").performClick()
        var opened: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first one found is kept in
        // opened across polls.
        await { opened = opened ?: shadowOf(app).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        val code = mcp.approve(opened!!.dataString!!)

        // A wrong code: the server answers 200 with a failed status, shown as the page's error.
        compose.onNodeWithText("Authorization code").performTextInput("wrong")
        compose.onNodeWithText("Submit").performClick()
        await { shows("unknown authorization code") }
        compose.onNodeWithText("OK").performClick()
        // After the error is dismissed, the server still needs auth.
        assertTrue(shownExactly("needs_auth"))
        // The field still holds the wrong code, which is cleared before the real one is typed.
        compose.onNodeWithText("wrong").performTextClearance()
        compose.onNodeWithText("Authorization code").performTextInput(code)
        compose.onNodeWithText("Submit").performClick()
        // Both must hold: the status reads connected and the code field has gone.
        await { shownExactly("connected") && !shows("Authorization code") }
    }
}
