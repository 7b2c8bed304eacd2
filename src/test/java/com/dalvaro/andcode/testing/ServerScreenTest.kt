/*
 * The set-up that the tests of the running app over the real OpenCode server share: one server for
 * the test class, the app connected to it before MainActivity starts and disconnected after it
 * (the rule chain, so no event of the server reaches the app after the test), a Compose
 * rule on MainActivity, and helpers to open the drawer and a place of the app as a user does.
 */
package com.dalvaro.andcode.testing

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.RuntimeLayerTest
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1000dp")
@Suppress("UNCHECKED_CAST")
abstract class ServerScreenTest(activity: Class<out ComponentActivity> = MainActivity::class.java) {
    companion object {
        val server = OpenCodeServer()

        @BeforeClass @JvmStatic fun startServer() = server.start()

        @AfterClass @JvmStatic fun stopServer() = server.close()
    }

    protected val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /** The rule on MainActivity; a test of one page built by hand passes ComponentActivity to host it. */
    protected val compose = createAndroidComposeRule(activity as Class<ComponentActivity>)

    @get:Rule val host: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = RuntimeLayerTest.connect(app, server.profile())

        override fun after() = RuntimeLayerTest.disconnect(app)
    }).around(ComposeHost.around(compose))

    /** Waits while letting the main looper run the app's coroutines and flows. */
    protected fun await(millis: Long = 60_000, condition: () -> Boolean) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    protected fun shows(text: String) = runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess

    protected fun shownTag(tag: String) = runCatching { compose.onNodeWithTag(tag).assertExists() }.isSuccess

    /** Opens the drawer from the chat's menu once the chat shows. */
    protected fun openDrawer() {
        await { shownTag("chat-screen") }
        compose.onNodeWithContentDescription("Menu").performClick()
        await { shows("Search messages") }
    }

    /** Opens the drawer's link to a place of the app. */
    protected fun openPlace(label: String, substring: Boolean = false) {
        openDrawer()
        compose.onNode(hasText(label, substring) and hasClickAction() and hasContentDescription("Back").not()).performClick()
        await { !shownTag("chat-screen") }
    }

    protected fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}
