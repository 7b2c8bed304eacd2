/*
 * The navigation drawer (AppRootContent with AppRootBody and DrawerContent) against the real
 * OpenCode server: it lists the sessions of the app's runtimes by project, pins one, searches,
 * opens a session (the chat route with the session to open) and a place of the app; it renames a
 * session and archives and deletes sessions after the confirmation snackbar. The drawer sits in a
 * ModalNavigationDrawer over a NavHost with the routes it links to, as the app's root holds it; its
 * confirmation snackbars show in the drawer.
 */
package app.ui2

import android.os.Looper
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.chat.ChatSessionViewModel
import app.sync.SessionItem
import com.dalvaro.andcode.core.api.OpenCodeSession
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class DrawerTest : ServerScreenTest() {
    private val sessions = mutableStateOf<List<SessionItem>>(emptyList())
    private val open: MutableState<Pair<String, String>?> = mutableStateOf(null)
    private val pinned = mutableStateOf<Set<String>>(emptySet())
    private lateinit var nav: NavHostController
    private lateinit var drawer: DrawerState
    private lateinit var uiScope: CoroutineScope

    private fun menuOf(id: String) = compose.onNode(hasContentDescription("Chat menu") and hasAnyAncestor(hasTestTag("drawer-session-$id")))

    /** Shows the drawer, open, over a NavHost with the places it links to; returns the runtime's sessions made for the test. */
    private fun showDrawer(vararg titles: String): List<OpenCodeSession> {
        val runtime = app.agentController.activeRuntime.value!!
        val made = runBlocking { titles.map { runtime.createSession(it, server.directory.absolutePath) } }
        sessions.value = runBlocking { runtimeSessionRefLoader(app)() }
        val snackbar = SnackbarHostState()
        val flow = snapshotFlow { sessions.value }.stateIn(MainScope(), SharingStarted.Eagerly, sessions.value)
        val chat = ChatSessionViewModel(client = runtime)
        val tracker = drawerSessionTracker(MainScope(), snackbar, app, { app.agentController.runtimes.value }, flow,
            { MainScope().launch { sessions.value = runtimeSessionRefLoader(app)() } }, {})
        val states = List(6) { mutableStateOf<Any?>(null) }
        compose.setContent {
            drawer = rememberDrawerState(DrawerValue.Open)
            val scope = rememberCoroutineScope()
            uiScope = scope
            nav = rememberNavController()
            val body = remember {
                states[1].value = false; states[3].value = emptySet<String>(); states[4].value = emptySet<String>(); states[5].value = emptySet<String>()
                AppRootContent(drawer, emptyList<String>(), scope, chat, nav, sessions, app, arrayListOf(server.profile()), tracker,
                    scope, app, states[0], runtime.id, states[1], states[2], pinned, states[3], states[4], open, snackbar, states[5])
            }
            ModalNavigationDrawer(drawerContent = { body.invoke(currentComposer, 0) }, drawerState = drawer) {
                Scaffold { padding ->
                    NavHost(nav, "chat", Modifier.padding(padding)) {
                        listOf("chat", "inbox", "search", "archive", "schedules", "workspaces", "settings").forEach { route ->
                            composable(route) { Text("route $route") }
                        }
                    }
                }
            }
        }
        return made
    }

    @Test fun listsByProjectPinsSearchesAndOpens() {
        val (alpha, beta) = showDrawer("alpha plan", "beta notes")
        compose.onNodeWithText("project").assertExists()
        compose.onNodeWithTag("drawer-session-${alpha.id}").assertExists()
        compose.onNodeWithTag("drawer-session-${beta.id}").assertExists()

        menuOf(alpha.id).performClick()
        compose.onNodeWithText("Pin").performClick()
        assertEquals(setOf(alpha.id), pinned.value)
        compose.onNodeWithText("Pinned").assertExists()

        compose.onNode(hasContentDescription("Search chats")).performClick()
        compose.onNodeWithTag("drawer-search").performTextInput("BETA")
        compose.onNodeWithTag("drawer-session-${alpha.id}").assertDoesNotExist()
        compose.onNodeWithTag("drawer-session-${beta.id}").performClick()
        await { nav.currentDestination?.route == "chat" }
        assertEquals(beta.id to "beta notes", open.value)

        uiScope.launch { drawer.open() }
        await { drawer.isOpen }
        compose.onNode(hasContentDescription("Search chats")).performClick()
        compose.onNodeWithText("Inbox").performClick()
        await { nav.currentDestination?.route == "inbox" }
    }

    @Test fun renamesArchivesAndDeletesAfterTheSnackbar() {
        val (first, second, third) = showDrawer("first draft", "second draft", "third draft")
        val runtime = app.agentController.activeRuntime.value!!

        menuOf(first.id).performClick()
        compose.onNodeWithText("Rename").assertExists()
        // The rename field's cursor blinks for as long as the dialog shows, so the clock is moved by hand.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Rename").performClick()
        repeat(30) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
        compose.onNodeWithTag("drawer-rename").performTextReplacement("first final")
        compose.onNode(hasText("Rename") and hasClickAction()).performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.mainClock.autoAdvance = true
        await { sessions.value.any { it.session.id == first.id && it.session.title == "first final" } }

        menuOf(second.id).performClick()
        compose.onNode(hasText("Archive") and hasAnyAncestor(isPopup())).performClick()
        await { runCatching { compose.onNodeWithText("Archive this chat?").assertExists() }.isSuccess }
        compose.onNodeWithText("Yes").performClick()
        await { sessions.value.none { it.session.id == second.id } }
        assertTrue(runBlocking { runtime.archivedSessions(server.directory.absolutePath) }.any { it.id == second.id })

        menuOf(third.id).performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isPopup())).performClick()
        await { runCatching { compose.onNodeWithText("Delete this chat for good?").assertExists() }.isSuccess }
        compose.onNodeWithText("Yes").performClick()
        await { sessions.value.none { it.session.id == third.id } }
        assertFalse(runBlocking { runtime.sessions(server.directory.absolutePath) }.any { it.id == third.id })
    }
}
