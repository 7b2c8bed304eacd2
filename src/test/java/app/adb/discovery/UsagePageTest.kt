/*
 * The "usage" route as AppNavGraph registers it (the content object is the destination's
 * composable lambda), against the OpenCode server: an answered session's tokens show, and its row
 * opens it in the chat.
 */
package app.adb.discovery

import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.RuntimeLayerTest.Companion.answeredSession
import com.dalvaro.andcode.RuntimeLayerTest.Companion.connect
import com.dalvaro.andcode.RuntimeLayerTest.Companion.disconnect
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalvaro.andcode.testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class UsagePageTest {
    companion object {
        @get:ClassRule @JvmStatic val server = OpenCodeServer()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun disconnectApp() = disconnect(rule.activity.application as AndCodeApplication)

    @Test
    fun sessionUsageShowsAndItsRowOpensTheChat() {
        val app = rule.activity.application as AndCodeApplication
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        val session = runBlocking { answeredSession(runtime, "count my tokens", server.directory.absolutePath) }
        val opened = mutableStateOf<Pair<String, String>?>(null)
        lateinit var nav: NavHostController
        rule.activity.setContent {
            nav = rememberNavController()
            MaterialTheme {
                NavHost(nav, startDestination = "usage") {
                    @Suppress("UNCHECKED_CAST")
                    composable("usage", content = UsageRouteContent(app, mutableStateOf(runtime), nav, opened) as @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit)
                    composable("chat") { Text("the chat") }
                }
            }
        }
        idleUntil(60_000, { "no usage" }) { rule.onAllNodesWithText("1 of 1 sessions").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("usage-" + session.id).performClick()
        rule.waitForIdle()
        assertEquals("chat", nav.currentDestination?.route)
        assertEquals(session.id, opened.value?.first)
    }
}
