/*
 * The schedule jobs in the running app (MainActivity, the drawer's Schedules link): the editor and
 * the list create, edit, enable, run now and delete schedules, whose alarms are checked in
 * Robolectric's AlarmManager shadow; "run now" and a fired alarm start ScheduleExecutionService, which sends the prompt to the real
 * OpenCode server and follows the run to its end.
 */
package app.schedule

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performTextReplacement
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution
import com.dalvaro.andcode.feature.schedule.ScheduleExecutionService
import com.dalvaro.andcode.testing.ServerScreenTest
import java.time.ZoneId
import java.time.ZonedDateTime
import app.runtime.PermissionChoice
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.PermissionRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleJobsTest : ServerScreenTest() {
    /**
     * Shared with the app, so schedules saved here are the ones the screens and the service see.
     */
    private val repository = app.scheduleRepository
    /**
     * Declared as a getter, so each read returns the alarms currently held by the AlarmManager
     * shadow rather than an earlier snapshot.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * A triggerAt makes the schedule one-time and clears cron; without one it repeats on cron, by
     * default at 9:00 every day.
     */
    private fun schedule(id: String, prompt: String, triggerAt: Long? = null, cron: String? = "0 9 * * *", autoApprove: Boolean = false) =
        Schedule(id, "Nightly $id", prompt, triggerAt = triggerAt, cron = if (triggerAt == null) cron else null,
            directory = server.directory.absolutePath, providerId = "llmcode", modelId = "llmcode-echo", autoApprove = autoApprove)

    /** Runs the service for the intent the app started last, and waits for the run of [id] to end. */
    private fun runStartedService(id: String): ScheduleExecution = runBlocking {
        // Takes the last started service intent, which must target ScheduleExecutionService, so
        // the helper fails if nothing was started.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ScheduleExecutionService::class.java.name, intent.component?.className)
        // Robolectric does not run started services by itself, so the test builds the service and
        // delivers the start command.
        Robolectric.buildService(ScheduleExecutionService::class.java, intent).create().startCommand(0, 1)
        // Waits up to 90 seconds for an execution of id that is no longer running, then returns
        // that schedule's first execution.
        withTimeout(90_000) {
            repository.executions.first { runs -> runs.any { it.scheduleId == id && !it.isRunning() } }
        }.first { it.scheduleId == id }
    }

    private fun openMenuItem(id: String, item: String) {
        // The More button is looked up inside the row tagged schedule-id, so with several rows
        // only that schedule's menu opens.
        compose.onNode(hasContentDescription("More") and hasAnyAncestor(hasTestTag("schedule-$id"))).performClick()
        // Items are matched only inside a popup, so the same text elsewhere on the screen is not
        // clicked.
        compose.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
    }

    @Test fun editorsCronScheduleIsSetForItsNextTimeInItsZoneAndEdited() {
        openPlace("Schedules")
        compose.onNodeWithContentDescription("New schedule").performClick()
        await { shownTag("schedule-title") }
        compose.onNodeWithTag("schedule-title").performTextInput("Morning report")
        compose.onNodeWithTag("schedule-prompt").performTextInput("summarize the changes")
        compose.onNodeWithText("Cron").performClick()
        compose.onNodeWithTag("schedule-cron").performTextInput("30 7 * * 1-5")
        compose.onNodeWithTag("schedule-zone").performTextInput("Europe/Paris")
        compose.onNodeWithText("Save").performClick()
        await { repository.schedules.value.isNotEmpty() }
        val created = repository.schedules.value.single()
        assertEquals("30 7 * * 1-5", created.cron)
        // Computes the expected next trigger: starting today in Paris, the first 7:30 that is
        // after now and falls on a weekday (dayOfWeek 1 to 5). For example, on a Friday at 8:00
        // this gives the following Monday at 7:30.
        val next = ZonedDateTime.now(ZoneId.of("Europe/Paris")).let { now ->
            generateSequence(now.toLocalDate()) { it.plusDays(1) }.map { it.atTime(7, 30).atZone(ZoneId.of("Europe/Paris")) }
                .first { it.isAfter(now) && it.dayOfWeek.value <= 5 }
        }
        // Exactly one alarm is set, at that instant in epoch milliseconds.
        assertEquals(listOf(next.toInstant().toEpochMilli()), alarms.map { it.triggerAtTime })

        // Only the title is edited, and the later assertion confirms that the cron expression
        // survives the save.
        await { shownTag("schedule-${created.id}") }
        openMenuItem(created.id, "Edit")
        await { shownTag("schedule-title") }
        compose.onNodeWithTag("schedule-title").performTextReplacement("Evening report")
        compose.onNodeWithText("Save").performClick()
        await { repository.schedules.value.single().title == "Evening report" }
        assertEquals("30 7 * * 1-5", repository.schedules.value.single().cron)
    }

    @Test fun listEnablesRunsNowAndDeletesASchedule() {
        // The saved schedule shows as enabled; turning it off removes its alarm, and turning it
        // back on sets exactly one.
        repository.save(schedule("s1", "hello from the schedule"))
        openPlace("Schedules")
        val toggle = isToggleable() and hasAnyAncestor(hasTestTag("schedule-s1"))
        // Polls until the toggle exists, because assertExists throws until the row is composed.
        await { runCatching { compose.onNode(toggle).assertExists() }.isSuccess }
        compose.onNode(toggle).assertIsOn().performClick()
        compose.onNode(toggle).assertIsOff()
        assertTrue(alarms.isEmpty())
        compose.onNode(toggle).performClick()
        assertEquals(1, alarms.size)

        openMenuItem("s1", "Run now")
        val run = runStartedService("s1")
        assertNull(run.error)
        // The prompt has four words, so the echo model's reply in that session must say "You wrote
        // 4 words".
        val texts = runBlocking { app.agentController.activeRuntime.value!!.messages(run.sessionId!!) }.flatMap { it.parts }.mapNotNull { it.text }
        assertTrue(texts.any { "You wrote 4 words" in it })

        openMenuItem("s1", "Delete")
        // Deleting removes both the schedule and its alarm without any wait.
        assertTrue(repository.schedules.value.isEmpty())
        assertTrue(alarms.isEmpty())
    }

    @Test fun firedAlarmRunsTheScheduleOnceAndAllowsItsPermissionRequest() {
        // Set one second ahead, so the trigger time is still in the future when the schedule is
        // saved.
        val at = System.currentTimeMillis() + 1_000
        // In a folder other than the server's own, whose requests the server keeps with that folder.
        val folder = java.io.File(server.directory.parentFile, "scheduled-folder").apply { mkdirs() }.canonicalPath
        repository.save(schedule("s3", "run-bash echo scheduled", triggerAt = at, autoApprove = true).copy(directory = folder))
        val alarm = alarms.single()
        assertEquals(at, alarm.triggerAtTime)
        // Sleeps until just past the trigger time before firing; for example, if 5 ms of the 1,000
        // ms have passed, it sleeps 1,005 ms.
        Thread.sleep(at - System.currentTimeMillis() + 10)
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        val run = runStartedService("s3")
        assertNull(run.error)
        // Passes only if the session's message text, read straight from the server with that
        // folder as the directory query, holds the bash output of echo scheduled.
        assertTrue(java.net.URL(server.baseUrl + "session/${run.sessionId}/message?directory=$folder").readText().contains("The bash tool returned: scheduled"))
        // A one-time schedule has no next alarm.
        assertTrue(alarms.isEmpty())
    }

    /**
     * Starts collecting events on an IO scope before the run begins, so the PermissionAsked event
     * cannot be missed.
     */
    @Test fun permissionRequestOfARunIsNotifiedAndTheRunWaitsForTheAnswer() = runBlocking<Unit> {
        val runtime = app.agentController.activeRuntime.value!!
        val asked = CompletableDeferred<PermissionRequest>()
        val scope = CoroutineScope(Dispatchers.IO)
        // complete on an already completed deferred has no effect, so only the first permission
        // request is kept.
        scope.launch { runtime.events().collect { if (it is OpenCodeEvent.PermissionAsked) asked.complete(it.request) } }
        try {
            repository.save(schedule("s4", "run-bash echo ask"))
            // runNow on the repository starts the service intent that the next line picks up, with
            // no screen involved.
            repository.runNow("s4")
            Robolectric.buildService(ScheduleExecutionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            val request = withTimeout(90_000) { asked.await() }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Polls every 50 ms, for up to 10 seconds, for a notification whose title names the
            // schedule.
            withTimeout(10_000) {
                while (notifications.allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE) == "Nightly s4 asks for permission" }) delay(50)
            }
            // While the request is unanswered, the run is still in progress.
            assertTrue(repository.executions.value.single { it.scheduleId == "s4" }.isRunning())
            // Answering ONCE lets the run go on to its end; the run is then checked for no error.
            runtime.respondToPermission(request.sessionId, request.id, PermissionChoice.ONCE, false)
            val run = withTimeout(90_000) { repository.executions.first { runs -> runs.any { it.scheduleId == "s4" && !it.isRunning() } } }
            assertNull(run.single { it.scheduleId == "s4" }.error)
        } finally {
            // Stops the event collector whether the test passes or fails.
            scope.cancel()
        }
    }
}
