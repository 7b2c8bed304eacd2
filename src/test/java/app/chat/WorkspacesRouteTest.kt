/*
 * The workspaces page of the running app (Menu -> Workspaces): a saved folder removed there is taken
 * off the saved list and the page. (A folder picked there opens the workspace page: ImportWorkspaceTest.)
 * A folder tapped there is where the next new chat starts: its session's folder on the server, and
 * the drawer lists it under that folder; its permission requests (on the card, from the notification)
 * and questions are answered there; archived there, the Archive page lists it and restores it into
 * the drawer.
 */
package app.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalvaro.andcode.testing.ServerScreenTest
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkspacesRouteTest : ServerScreenTest() {
    @Test
    fun aRemovedFolderLeavesTheList() {
        app.settings.selectedServers = listOf("/workspace/app", "/workspace/old")
        openPlace("Workspaces")
        compose.onNodeWithTag("workspace-remove-/workspace/old").performClick()
        await { !shownTag("workspace-remove-/workspace/old") }
        assertEquals(listOf("/workspace/app"), app.settings.selectedServers)
    }

    @Test
    fun aNewChatStartsInTheFolderTapped() {
        val folder = File(server.directory.parentFile, "second-folder").apply { mkdirs() }.canonicalPath
        app.settings.selectedServers = listOf(folder)
        openPlace("Workspaces")
        compose.onNodeWithTag("workspace-$folder").performClick()
        await { !shownTag("workspace-$folder") }
        back()
        back()
        openDrawer()
        compose.onNode(hasContentDescription("New chat") and hasClickAction()).performClick()
        await { shownTag("chat-screen") }
        compose.onNodeWithTag("chat-message-input").performTextInput("in the second folder")
        compose.onNodeWithTag("chat-send").performClick()
        await { compose.onAllNodes(hasText("): in the second folder", substring = true) and hasAnyAncestor(hasTestTag("chat-reply"))).fetchSemanticsNodes().isNotEmpty() }
        fun send(text: String) = compose.onNodeWithTag("chat-message-input").performTextInput(text).also { compose.onNodeWithTag("chat-send").performClick() }
        send("run-bash echo card")
        await { shownTag("permission-once") }
        compose.onNodeWithTag("permission-once").performClick()
        await { shows("The bash tool returned: card") && !shownTag("chat-running") }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        for ((action, command) in listOf("Allow once" to "echo sent", "Reject" to "echo no")) {
            send("run-bash $command")
            val note = { notes.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(command) } }
            await { note() != null }
            note()!!.actions.first { it.title.toString() == action }.actionIntent.send()
            await { !shownTag("chat-running") && !shownTag("permission-card") }
        }
        await { shows("The bash tool returned: sent") }
        assertFalse(shows("The bash tool returned: no"))
        send("ask-question A B")
        await { shownTag("question-option-A") }
        compose.onNodeWithTag("question-option-A").performClick()
        await { !shownTag("chat-running") && !shownTag("question-card") }
        // The server's sessions in that folder: the chat's.
        val id = Regex("\"id\":\"(ses_[^\"]+)").find(URL(server.baseUrl + "session?directory=$folder").readText())!!.groupValues[1]
        openDrawer()
        await { shownTag("drawer-session-$id") && compose.onAllNodes(hasText("second-folder")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Chat menu") and hasAnyAncestor(hasTestTag("drawer-session-$id"))).performClick()
        compose.onNode(hasText("Archive") and hasAnyAncestor(isPopup())).performClick()
        await { shows("Archive this chat?") }
        compose.onNodeWithText("Yes").performClick()
        await { !shownTag("drawer-session-$id") }
        compose.onNode(hasText("Archive") and hasClickAction()).performClick()
        // The archive's row shows the chat's folder; restored, the chat is back in the drawer (composed behind).
        await { compose.onAllNodes(hasText(folder) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(folder) and hasClickAction()).performClick()
        compose.onNodeWithText("Restore").performClick()
        await { shownTag("drawer-session-$id") }
    }
}
