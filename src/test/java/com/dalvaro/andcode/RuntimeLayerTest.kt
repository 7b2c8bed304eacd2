/*
 * The runtime layer as the app starts it (AndCodeApplication from the manifest under Robolectric),
 * pointed at the real OpenCode server through a saved connection stored the way the app stores
 * it: the sync controller connects and loads, the selected runtime answers health, sessions and
 * events.
 */
package com.dalvaro.andcode

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.core.api.ConfiguredProvider
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.OpenCodeServer
import app.runtime.AgentRuntime
import app.runtime.ProviderKind
import app.runtime.RemoteOpenCodeRuntime
import app.opencode.session.DefaultsHolder
import app.opencode.session.SearchMatch
import app.opencode.session.SessionAborter
import app.opencode.session.acceptPermission
import app.runtime.PermissionChoice
import app.sync.CatalogViewModel
import app.sync.ChatLabels
import app.sync.SyncService
import app.sync.loadAll
import app.sync.resolveAllSessions
import app.sync.MessageCache
import app.sync.SessionItem
import app.sync.SessionMessageFetcher
import app.sync.UsageRecord
import app.sync.ProviderCache
import app.sync.StatusStrings
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuntimeLayerTest {
    companion object {
        /**
         * One server serves the whole class, so every test's sessions land in the same server
         * directory; the assertions look for their own session ids rather than counting sessions.
         */
        val server = OpenCodeServer()

        @BeforeClass @JvmStatic fun start() = server.start()

        @AfterClass @JvmStatic fun stop() = server.close()

        /** Stores the connections and the selection under the app's keys, then reloads, as saving a connection does. */
        fun connect(app: AndCodeApplication, vararg profiles: ConnectionProfile, selected: String = profiles.first().id) {
            // The profiles are written as one JSON list under "connections" and the chosen id
            // under "selected_connection", which defaults to the first profile. commit() finishes
            // the write before returning, ahead of the reload that reads it.
            app.settings.prefs.edit()
                .putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()), profiles.toList()))
                .putString("selected_connection", selected).commit()
            // The tests read agentController.activeRuntime.value right after connect and
            // dereference it with !!, so they rely on this reload having set the active runtime by
            // the time it returns.
            app.agentController.reload()
        }

        /** Forgets the app's connections: no runtime is active, so its event stream (SyncService) stops with the test. */
        fun disconnect(app: AndCodeApplication) {
            app.settings.prefs.edit().remove("connections").remove("selected_connection").commit()
            app.agentController.reload()
            // Running the main looper's queued work lets the reload's main-thread effects finish
            // before the next test starts.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Prompts a new session in [directory] and waits until the stand-in model's answer is stored. */
        suspend fun answeredSession(runtime: AgentRuntime, text: String, directory: String = server.directory.absolutePath, model: String = "llmcode-echo"): OpenCodeSession {
            val session = runtime.createSession(null, directory)
            runtime.prompt(session.id, PromptRequest(text, "llmcode", model))
            // Polls every 100 ms for an assistant message whose completed time is set; after 60 s
            // withTimeout throws and fails the calling test.
            withTimeout(60_000) {
                while (runtime.messages(session.id).none { it.info.role == "assistant" && it.info.time.completed != null }) delay(100)
            }
            // The session is fetched again so the returned copy carries the server's state after
            // the answer, such as the updated time that
            // cachedUsageIsReusedOnlyWhileTheSessionIsUnchanged bumps.
            return runtime.session(session.id)
        }
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    @After fun disconnectApp() = disconnect(app)

    @Test fun syncControllerConnectsAndLoadsAgentsProvidersAndCommands() = runBlocking<Unit> {
        connect(app, server.profile())
        val state = withTimeout(60_000) {
            // All three conditions together mark a finished load: health has answered, no refresh
            // is running and the provider list is no longer pending.
            app.syncController.sessionState.first { it.health != null && !it.isRefreshing && !it.providersPending }
        }
        assertEquals("test", state.runtime?.id)
        assertNull(state.error)
        assertTrue(state.agents.any { it.name == "build" })
        assertTrue(state.catalog.all.any { it.id == "llmcode" && "llmcode-echo" in it.models })
        assertTrue(state.commands.any { it.name == "init" })
        // Each provider is cast to ConfiguredProvider, so a provider of another type makes this
        // assertion throw.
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
        // A copy-on-write list, because the collector appends on an IO thread while the test
        // thread scans it.
        val events = CopyOnWriteArrayList<OpenCodeEvent>()
        val scope = CoroutineScope(Dispatchers.IO)
        // Collection runs in its own scope so the finally block can end it; without the cancel the
        // event stream would keep running after the test.
        scope.launch { runtime.events().collect { events.add(it) } }
        try {
            suspend fun await(predicate: (OpenCodeEvent) -> Boolean) = withTimeout(60_000) {
                while (events.none(predicate)) delay(50)
            }
            // The prompt is sent only after ServerConnected, so a stream that has not attached yet
            // cannot miss the prompt's events.
            await { it == OpenCodeEvent.ServerConnected }
            val session = runtime.createSession(null, server.directory.absolutePath)
            runtime.prompt(session.id, PromptRequest("hello there", "llmcode", "llmcode-echo"))
            // The llmcode-echo model reports the word and character count of the prompt: "hello
            // there" has 2 words and 5 + 1 + 5 = 11 characters.
            val answer = "[llmcode-echo stand-in] You wrote 2 words (11 characters): hello there"
            await { it is OpenCodeEvent.MessagePartUpdated && it.part.sessionId == session.id && it.part.text == answer }
            // Waiting for SessionIdle as well means the stored messages are final before they are
            // read.
            await { it is OpenCodeEvent.SessionIdle && it.sessionId == session.id }
            val messages = runtime.messages(session.id)
            assertEquals(listOf("user", "assistant"), messages.map { it.info.role })
            assertEquals(answer, messages.last().text)
        } finally {
            scope.cancel()
        }
    }

    @Test fun unreachableServerEndsInAnErrorStateKeepingTheCachedProviders() = runTest {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connections to it are refused.
        val port = ServerSocket(0).use { it.localPort }
        val cacheDir = File(app.filesDir, "catalog-cache")
        val cached = ConfiguredProvider("llmcode", "LLMcode", "llmcode-echo", true)
        // The cache is seeded under the profile id "gone" before connecting, so the view model has
        // cached providers to show when the server never answers.
        ProviderCache(cacheDir, Json, 0).saveList("gone", listOf(cached))
        connect(app, ConnectionProfile("gone", "Gone", "http://127.0.0.1:$port/"))
        // A controller on the test's clock, so the seven health checks 2.5 s apart take no real time.
        val sync = CatalogViewModel(app.agentController, backgroundScope, null, ProviderCache(cacheDir, Json, 0), StatusStrings(app))
        val state = sync.sessionState.first { it.runtime?.id == "gone" && it.error != null }
        assertNull(state.health)
        assertFalse(state.isRefreshing)
        // The failed connection keeps the providers loaded from the cache instead of clearing
        // them.
        assertEquals(listOf(cached), state.providers)
    }

    @Test fun usageOfSessionsArrivesWithProgress() = runBlocking<Unit> {
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        // The session is wrapped as an OpenCode item of runtime "test" only after it has a
        // completed answer, so it has usage to report.
        val item = SessionItem("test", ProviderKind.OPEN_CODE, answeredSession(runtime, "count my tokens"))
        // SessionMessageFetcher serves as the channelFlow producer, and toList collects every
        // progress value until the producer finishes.
        val progress = channelFlow(SessionMessageFetcher(arrayListOf(item), app.messageCache)).toList()
        // With one session the progress goes from 0 of 1 to 1 of 1, and no other value is emitted.
        assertEquals(listOf(0 to 1, 1 to 1), progress.map { it.done to it.total })
        val record = progress.last().results.single().turns!!.single() as UsageRecord
        assertEquals("llmcode/llmcode-echo", record.model)
        assertTrue(record.input > 0 && record.output > 0)
    }

    @Test fun cachedUsageIsReusedOnlyWhileTheSessionIsUnchanged() = runBlocking<Unit> {
        connect(app, server.profile())
        val item = SessionItem("test", ProviderKind.OPEN_CODE, answeredSession(app.agentController.activeRuntime.value!!, "cache me"))
        val cache = MessageCache({ emptyList() })
        val first = cache.loadUsage(item, app.agentController.activeRuntime.value)
        // The same session read through a runtime that can no longer be reached.
        val gone = RemoteOpenCodeRuntime(ConnectionProfile("test", "test", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))
        // Equal turns through an unreachable runtime can only come from the entry the first read
        // put in the cache.
        assertEquals(first.turns, cache.loadUsage(item, gone).turns)
        // Bumping updated past the current time makes the session look changed. The cached entry
        // then no longer applies, the read must reach the unreachable runtime, and it ends in an
        // unreadable result.
        val updated = item.copy(session = item.session.copy(time = item.session.time.copy(updated = System.currentTimeMillis() + 1)))
        assertTrue(cache.loadUsage(updated, gone).unreadable)
    }

    /** Prompts a new session to run bash and returns the permission request the monitor holds for it. */
    private suspend fun waitingPermission(runtime: AgentRuntime): PermissionRequest {
        val session = runtime.createSession(null, server.directory.absolutePath)
        // The prompt asks the llmcode-echo model to run bash, which makes the server hold a bash
        // permission request for this session.
        runtime.prompt(session.id, PromptRequest("please run-bash", "llmcode", "llmcode-echo"))
        return withTimeout(60_000) {
            // Waits on the app's own syncService for a pending permission of this session; the
            // single call below fails if it holds more than one.
            app.syncService.state.first { state -> state.pendingPermissions.any { it.sessionId == session.id } }
        }.pendingPermissions.single { it.sessionId == session.id }
    }

    @Test fun sessionMonitorKeepsTheWaitingPermissionAndAnAcceptedOneRunsTheToolAndLeavesIt() = runBlocking<Unit> {
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        val request = waitingPermission(runtime)
        assertEquals("bash", request.permission)
        assertTrue(request.sessionId in app.syncService.state.value.sessionIds)
        runtime.acceptPermission(request, PermissionChoice.ONCE, false, DefaultsHolder(app.syncService))
        // This is checked right after the call returns, without waiting, so accepting must drop
        // the request from the monitor's pending list before it returns.
        assertTrue(app.syncService.state.value.pendingPermissions.none { it.id == request.id })
        withTimeout(60_000) {
            // The tool counts as run once a bash part's state JSON has status "completed"; this is
            // polled every 100 ms for up to 60 s.
            while (runtime.messages(request.sessionId).flatMap { it.parts }
                    .none { it.tool == "bash" && it.state?.get("status")?.jsonPrimitive?.content == "completed" }) delay(100)
        }
    }

    @Test fun abortStopsTheSessionsRun() = runBlocking<Unit> {
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        // Waiting for the permission first makes sure the session is mid-run when the abort is
        // sent.
        val request = waitingPermission(runtime)
        // abortCurrentSession is called with the SessionAborter as receiver, and its SearchMatch
        // names the waiting session.
        with(SessionAborter(SearchMatch(request.sessionId))) { runtime.abortCurrentSession() }
        withTimeout(60_000) {
            while (runtime.messages(request.sessionId).none { it.info.error?.isAbort == true }) delay(100)
        }
    }

    @Test fun sessionThatCannotBeReadAgainIsLoggedAsARefreshError() = runBlocking<Unit> {
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            // The first refresh waits 2 s, so it comes after the deletion (a refresh before it would
            // succeed and put the session on the 5-minute cooldown).
            val monitor = SyncService(app.agentController, scope, ChatLabels(app), pollIntervalMs = 50, refreshAgeMs = 2_000)
            val session = runtime.createSession("short-lived", server.directory.absolutePath)
            // The deletion must wait until the monitor has seen the session, or there would be
            // nothing to refresh.
            withTimeout(60_000) { monitor.state.first { session.id in it.sessionIds } }
            runtime.deleteSession(session.id)
            val entry = withTimeout(60_000) { monitor.state.first { it.log.isNotEmpty() } }.log.first()
            assertEquals("Session refresh failed", entry.title)
            assertEquals(session.id, entry.sessionId)
        } finally {
            scope.cancel()
        }
    }

    @Test fun failingEventStreamShowsItsError() = runBlocking<Unit> {
        // A free port with nothing listening, so the event stream's connection is refused.
        connect(app, ConnectionProfile("gone", "Gone", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))
        val state = withTimeout(30_000) { app.syncService.state.first { it.errorMessage != null } }
        assertTrue(state.errorMessage!!.contains("127.0.0.1"))
    }

    @Test fun everyRuntimesSessionsAreListedAndAnUnreachableOneHasNone() = runBlocking<Unit> {
        val gone = ConnectionProfile("gone", "Gone", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        // Both profiles are saved, and the selection defaults to the first, so the active runtime
        // is the test server.
        connect(app, server.profile(), gone)
        val session = app.agentController.activeRuntime.value!!.createSession("listed", server.directory.absolutePath)
        // loadAll lists the sessions of every runtime as pairs of runtime and sessions, which are
        // keyed here by runtime id.
        val chats = loadAll(app.agentController.runtimes.value).associate { (runtime, sessions) -> runtime.id to sessions }
        assertTrue(chats.getValue("test").any { it.id == session.id })
        // The unreachable runtime gives an empty list instead of failing the whole load.
        assertEquals(emptyList<OpenCodeSession>(), chats.getValue("gone"))
    }

    @Test fun onlySessionsTheirRuntimeStillHasResolve() = runBlocking<Unit> {
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        val dir = server.directory.absolutePath
        val kept = runtime.createSession("kept", dir)
        val deleted = runtime.createSession("deleted", dir).also { runtime.deleteSession(it.id) }
        // Three references are built: a live session, a deleted one, and the live one again under
        // runtime id "elsewhere" with no provider kind.
        val refs = listOf(kept, deleted).map { SessionItem("test", ProviderKind.OPEN_CODE, it) } +
            SessionItem("elsewhere", null, kept)
        // Only the live session under its own runtime resolves; the deleted one and the one under
        // an unknown runtime id are dropped.
        assertEquals(listOf(kept.id), resolveAllSessions(refs, app.agentController.runtimes.value))
    }

    @Test fun questionOfASessionIsListedForItAndAnswered() = runBlocking<Unit> {
        connect(app, server.profile())
        val runtime = app.agentController.activeRuntime.value!!
        val session = runtime.createSession(null, server.directory.absolutePath)
        // This prompt makes the llmcode-echo model ask a question with the options A and B.
        runtime.prompt(session.id, PromptRequest("ask-question A B", "llmcode", "llmcode-echo"))
        val question = withTimeout(60_000) {
            var asked = runtime.pendingQuestions(session.id)
            while (asked.isEmpty()) { delay(100); asked = runtime.pendingQuestions(session.id) }
            asked.single()
        }
        assertEquals(listOf("A", "B"), question.questions.single().options.map { it.label })
        runtime.answerQuestion(session.id, question.id, "A", "")
        // Answering removes the question at once, since the list is read again without waiting.
        assertTrue(runtime.pendingQuestions(session.id).isEmpty())
    }
}
