/*
 * The schedule-detail page of the running app (Menu -> Schedules -> the schedule's row): the
 * schedule (its id encoded into the route) is shown with its runs, "run now" starts its execution
 * service, "open chat" on a run opens the run's session in the chat, and a schedule that is gone
 * leaves the page.
 */
package app.ui2

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution
import com.dalvaro.andcode.feature.schedule.ScheduleExecutionService
import com.dalvaro.andcode.testing.ServerScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleDetailRouteTest : ServerScreenTest() {
    @Test fun detailShowsTheScheduleRunsItOpensARunsChatAndLeavesWhenItIsGone() {
        val schedule = Schedule("nightly/1 ?", "Nightly build", "run the build", cron = "0 2 * * *")
        val session = runBlocking { app.agentController.activeRuntime.value!!.createSession("scheduled run", server.directory.absolutePath) }
        app.scheduleRepository.save(schedule)
        app.scheduleRepository.store.addExecution(ScheduleExecution("run-1", schedule.id, 1_000L, 2_000L, sessionId = session.id))
        val openDetail = {
            openPlace("Schedules")
            compose.onNodeWithTag("schedule-${schedule.id}").performClick()
            await { shows("run the build") }
        }
        openDetail()
        compose.onNodeWithText("Nightly build").assertExists()

        compose.onNodeWithText("Run now").performClick()
        assertEquals(ScheduleExecutionService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        compose.onNodeWithText("Open chat").performClick()
        await { shownTag("chat-screen") && app.sessionSelection().selected.value == session.id }

        openDetail()
        app.scheduleRepository.delete(schedule.id)
        await { !shows("run the build") }
        compose.onNodeWithContentDescription("New schedule").assertExists()
    }
}
