/*
 * The set-up that the screen tests over the real OpenCode server share: one server for the test
 * class, a Compose rule under Robolectric, and the application connected to the server before
 * each test.
 */
package com.dalvaro.andcode.testing

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

abstract class ServerScreenTest {
    companion object {
        val server = OpenCodeServer()

        @BeforeClass @JvmStatic fun startServer() = server.start()

        @AfterClass @JvmStatic fun stopServer() = server.close()
    }

    protected val compose = createComposeRule()

    @get:Rule val host: RuleChain = ComposeHost.around(compose)

    protected val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    @Before fun connect() = RuntimeLayerTest.connect(app, server.profile())

    /** Waits while letting the main looper run the view models' flows. */
    protected fun await(millis: Long = 60_000, condition: () -> Boolean) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
}
