/*
 * The session monitor passes what waits on the user to the agent notifier (RequestHandler): a
 * question of the real OpenCode server's agent is notified by the app itself, labelled with the
 * session's workspace folder.
 */
package app.sync

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import app.permission.PermissionNotifier
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncNotificationsTest {
    companion object {
        /**
         * One OpenCode server serves every test of the class.
         */
        @get:ClassRule @JvmStatic
        val server = OpenCodeServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    @After fun disconnectApp() = RuntimeLayerTest.disconnect(app)

    @Test
    fun agentQuestionOfTheSelectedRuntimeIsNotified() = runBlocking<Unit> {
        // Granted first so the notifier is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        RuntimeLayerTest.connect(app, server.profile())
        val runtime = app.runtimeRegistry().activeRuntime.value!!
        val session = runtime.createSession(null, server.directory.path)
        // The prompt waits until the sync service lists the session, so the monitor already
        // follows it when the question comes.
        withTimeout(30_000) { while (session.id !in app.syncService.state.value.sessions) delay(50) }
        // The server's agent answers this prompt with a question offering A and B.
        runtime.prompt(session.id, PromptRequest("please ask-question A B"))

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = withTimeout(30_000) {
            var found: Notification? = null
            while (found == null) {
                // Polled every 50 ms until a notification has this title; withTimeout ends the
                // wait after 30 seconds.
                found = notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "The agent asks" }
                delay(50)
            }
            found
        }
        // The text is the workspace label, a colon, then the question and its options.
        assertEquals("project: Pick one of: A, B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val request = runtime.pendingQuestions(session.id).single()
        // The notification posted under the id built from the question's request id and "question"
        // is the same one found by title.
        assertEquals(notification, notifications.getNotification(PermissionNotifier.notificationId(request.id, "question")))
    }
}
