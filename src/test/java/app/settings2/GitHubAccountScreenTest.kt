/*
 * Walks the settings page through GitHub's device sign-in against a local GitHubServer. The app
 * shows the server's verification link and a user code, and the test approves that code on the
 * server. The page then lists the account's repository, and sign-out removes the stored token.
 */
package app.settings2

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalvaro.andcode.testing.GitHubServer
import com.dalvaro.andcode.testing.ServerScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GitHubAccountScreenTest : ServerScreenTest() {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat:The Octocat")

        /** The device flow's user code (the stand-in's form) shown on the page. */
        val userCode = SemanticsMatcher("a user code") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[A-Z]{4}-[A-Z]{4}").matches(it.text) } }
    }

    @Test
    fun signInWithTheDeviceCodeListsRepositoriesAndSignsOut() {
        // The repository exists before sign-in, so the list shown after approval must come from
        // the server.
        github.createRepo(github.signIn("octocat"), "andcode-demo")
        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("GitHub / Git Operations").performScrollTo().performClick()
        compose.onNodeWithText("Sign in with GitHub").performClick()
        val link = github.url + "/login/device"
        await { shows(link) }
        compose.onNodeWithText(link).performClick()
        // Clicking the link starts an activity whose data is the link itself.
        assertEquals(link, shadowOf(compose.activity).nextStartedActivity.dataString)
        // The code is read from the one node whose text matches userCode and is approved for
        // octocat on the server side.
        github.approve(compose.onNode(userCode).fetchSemanticsNode().config[SemanticsProperties.Text].single().text, "octocat")
        await { shows("octocat/andcode-demo") }
        compose.onNodeWithText("Signed in as octocat").assertExists()

        compose.onNodeWithText("Sign out").performClick()
        await { shows("Sign in with GitHub") }
        // Sign-out must also delete the token from the app's preferences, not only change the
        // page.
        assertFalse(app.settings.prefs.contains("github_token"))
    }
}
