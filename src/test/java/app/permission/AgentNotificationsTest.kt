/*
 * The agent notifications through the first commit's forwarders: a permission request of the real
 * OpenCode server (through RequestForwarder) posts a notification whose action answers it on the
 * runtime (PermissionActionReceiver, permissionAnswerJob); a run that stalls gets the notification
 * of the app's watchdog (StalledSessionHandler); nothing is posted without the notification permission.
 */
package app.permission

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.actions.RequestForwarder
import app.actions.StalledSessionHandler
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.testing.OpenCodeServer
import com.dalvaro.andcode.testing.idleUntil
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentNotificationsTest {
    companion object {
        /**
         * One server is started for the whole class as a class rule, so all tests here share its
         * sessions and directory.
         */
        @get:ClassRule @JvmStatic
        val server = OpenCodeServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    /**
     * The shadow of the app's NotificationManager: posted notifications are read back from it by
     * id, and a cancelled one reads back as null.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun disconnectApp() = RuntimeLayerTest.disconnect(app)

    /**
     * Polls [value] every 50 ms and returns its first non-null result; after 30 s withTimeout
     * throws TimeoutCancellationException and the test fails.
     */
    private suspend fun <T> await(value: () -> T?): T = withTimeout(30_000) {
        while (true) {
            value()?.let { return@withTimeout it }
            delay(50)
        }
        // The loop only ends through the labelled return or the timeout; this call of type Nothing
        // gives the block its T result.
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    /**
     * Kotlin's toString on a null CharSequence gives "null", so a missing extra fails an
     * assertEquals instead of throwing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun permissionRequestIsAnsweredFromItsNotification() = runBlocking<Unit> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        RuntimeLayerTest.connect(app, server.profile())
        val runtime = app.runtimeRegistry().activeRuntime.value!!
        val events = CopyOnWriteArrayList<OpenCodeEvent>()
        // Events are collected on IO into a CopyOnWriteArrayList, so the test's polling can read
        // the list while the collector appends to it.
        val collector = launch(Dispatchers.IO) { runtime.events().collect { events += it } }
        // Waits for ServerConnected before creating the session, so the collector is subscribed
        // when the permission event arrives.
        await { events.firstOrNull { it == OpenCodeEvent.ServerConnected } }
        val session = runtime.createSession(null, server.directory.path)
        runtime.prompt(session.id, PromptRequest("please run-bash"))
        val request = await {
            events.filterIsInstance<OpenCodeEvent.PermissionAsked>().firstOrNull { it.request.sessionId == session.id }
        }.request

        // The id is built from the request id and the "permission" kind, so the monitor's
        // notification and the forwarder's repost share it and the repost replaces the first.
        val id = PermissionNotifier.notificationId(request.id, "permission")
        // The app's session monitor notifies the request itself; the forwarder then posts it again.
        await { notifications.getNotification(id) }
        // "demo" is the label that becomes the prefix of the text checked below.
        RequestForwarder(app, 0).invoke(request, "demo", runtime.id)
        val notification = notifications.getNotification(id)
        assertEquals("Permission requested", notification.text(Notification.EXTRA_TITLE))
        assertEquals("demo: the agent asks to bash ls", notification.text(Notification.EXTRA_TEXT))
        // Sending the action's PendingIntent plays the user's tap; idling the main looper lets the
        // receiver run before the reply is awaited.
        notification.actions.first { it.title.toString() == "Allow once" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        await { events.filterIsInstance<OpenCodeEvent.PermissionReplied>().firstOrNull { it.requestId == request.id } }
        // await needs a non-null value, so Unit stands for "the notification is gone".
        await { if (notifications.getNotification(id) == null) Unit else null }
        // An answered request is not notified again when its event comes back.
        RequestForwarder(app, 0).invoke(request, "demo", runtime.id)
        assertNull(notifications.getNotification(id))
        // runBlocking waits for its children, so the endless collector must be cancelled for the
        // test to return.
        collector.cancel()
    }

    @Test
    fun stalledRunPostsItsNotification() = runBlocking<Unit> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        RuntimeLayerTest.connect(app, server.profile())
        val runtime = app.runtimeRegistry().activeRuntime.value!!
        val session = runtime.createSession(null, server.directory.path)
        // The stand-in model holds its answer: the app's watchdog sees no progress while the clock runs on.
        runtime.prompt(session.id, PromptRequest("please stall-reply"))
        // The stalled notification's id is built from the session id and the "stalled" kind.
        val id = PermissionNotifier.notificationId(session.id, "stalled")
        // Between checks the main looper's clock moves on 30 s at a time, so the 5 minutes named
        // in the text below pass without waiting that long.
        idleUntil(60_000, { "no stalled-session notification" }, { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) }) {
            notifications.getNotification(id) != null
        }
        val notification = notifications.getNotification(id)
        assertEquals("opencode_status", notification.channelId)
        // The code's numbered icon (2131165285) is the app's notification drawable.
        assertEquals(com.dalvaro.andcode.R.drawable.ic_stat_agent, notification.smallIcon.resId)
        assertEquals("Agent needs attention", notification.text(Notification.EXTRA_TITLE))
        assertEquals("${server.directory.name}: the prompt was accepted, then nothing happened for 5 min",
            notification.text(Notification.EXTRA_TEXT))
        // The content intent carries open_chat, the session id and the runtime id, so tapping the
        // notification opens that chat.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(listOf(true, session.id, runtime.id), listOf(opened.getBooleanExtra("open_chat", false),
            opened.getStringExtra("target_session_id"), opened.getStringExtra("runtime_id")))
    }

    @Test
    fun nothingIsPostedWithoutTheNotificationPermission() {
        // Without the permission this call posts nothing; the same call after the grant posts
        // under the "session" kind, and with a blank second argument the text begins with "this
        // workspace".
        StalledSessionHandler(0, app).invoke("s2", " ", null, "rt")
        assertEquals(0, notifications.allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StalledSessionHandler(0, app).invoke("s2", " ", null, "rt")
        val notification = notifications.getNotification(PermissionNotifier.notificationId("s2", "session"))
        assertEquals("this workspace: the agent is done and waits for you", notification.text(Notification.EXTRA_TEXT))
    }
}
