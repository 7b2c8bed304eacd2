/*
 * The runtime layer as the app starts it (AndCodeApplication from the manifest under Robolectric),
 * pointed at the real OpenCode server through a saved connection stored the way the app stores
 * it: the sync controller connects and loads, the selected runtime answers health, sessions and
 * events.
 */
package com.dalvaro.andcode

import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.core.api.ConfiguredProvider
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.OpenCodeServer
import app.sync.CatalogViewModel
import app.sync.ProviderCache
import app.sync.StatusStrings
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeLayerTest {
    companion object {
        val server = OpenCodeServer()

        @BeforeClass @JvmStatic fun start() = server.start()

        @AfterClass @JvmStatic fun stop() = server.close()

        /** Stores the connections and the selection under the app's keys, then reloads, as saving a connection does. */
        fun connect(app: AndCodeApplication, vararg profiles: ConnectionProfile, selected: String = profiles.first().id) {
            app.settings.prefs.edit()
                .putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()), profiles.toList()))
                .putString("selected_connection", selected).commit()
            app.agentController.reload()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    @Test fun syncControllerConnectsAndLoadsAgentsProvidersAndCommands() = runBlocking<Unit> {
        connect(app, server.profile())
        val state = withTimeout(60_000) {
            app.syncController.sessionState.first { it.health != null && !it.isRefreshing && !it.providersPending }
        }
        assertEquals("test", state.runtime?.id)
        assertNull(state.error)
        assertTrue(state.agents.any { it.name == "build" })
        assertTrue(state.catalog.all.any { it.id == "llmcode" && "llmcode-echo" in it.models })
        assertTrue(state.commands.any { it.name == "init" })
        assertTrue(state.providers.any { (it as ConfiguredProvider).id == "llmcode" })
    }

    @Test fun selectedRuntimeAnswersHealthAndSessions() = runBlocking<Unit> {
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        assertEquals("1.19.5", runtime.health().version)
        val dir = server.directory.absolutePath
        val created = runtime.createSession("from the app", dir)
        assertTrue(runtime.sessions(dir).any { it.id == created.id && it.title == "from the app" })
    }

    @Test fun promptAnswerArrivesThroughEvents() = runBlocking<Unit> {
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        val events = CopyOnWriteArrayList<OpenCodeEvent>()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { runtime.events().collect { events.add(it) } }
        try {
            suspend fun await(predicate: (OpenCodeEvent) -> Boolean) = withTimeout(60_000) {
                while (events.none(predicate)) delay(50)
            }
            await { it == OpenCodeEvent.ServerConnected }
            val session = runtime.createSession(null, server.directory.absolutePath)
            runtime.prompt(session.id, PromptRequest("hello there", "llmcode", "llmcode-echo"))
            await {
                it is OpenCodeEvent.MessagePartUpdated && it.part.sessionId == session.id &&
                    it.part.text == "[llmcode-echo stand-in] You wrote 2 words (11 characters): hello there"
            }
        } finally {
            scope.cancel()
        }
    }

    @Test fun unreachableServerEndsInAnErrorStateKeepingTheCachedProviders() = runTest {
        val port = ServerSocket(0).use { it.localPort }
        val cacheDir = File(app.filesDir, "catalog-cache")
        val cached = ConfiguredProvider("llmcode", "LLMcode", "llmcode-echo", true)
        ProviderCache(cacheDir, Json, 0).saveList("gone", listOf(cached))
        connect(app, ConnectionProfile("gone", "Gone", "http://127.0.0.1:$port/"))
        // A controller on the test's clock, so the seven health checks 2.5 s apart take no real time.
        val sync = CatalogViewModel(app.agentController, backgroundScope, null, ProviderCache(cacheDir, Json, 0), StatusStrings(app))
        val state = sync.sessionState.first { it.runtime?.id == "gone" && it.error != null }
        assertNull(state.health)
        assertFalse(state.isRefreshing)
        assertEquals(listOf(cached), state.providers)
    }
}
