/*
 * The schedule-detail route (ScheduleAndVoiceRouteContent kind 0 = TtsSettingsComposable) in a
 * NavHost as AppNavGraph registers it: the schedule named by the encoded route id is shown with its
 * runs, "run now" starts its execution service, "open chat" on a run makes the run's session the
 * pending open request and shows the chat, and a schedule that is gone leaves the page.
 */
package app.ui2

import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import app.runtime.actions.WakeWordNormalizer
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution
import com.dalvaro.andcode.feature.schedule.ScheduleExecutionService
import com.dalvaro.andcode.testing.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleDetailRouteTest {
    private val compose = createComposeRule()

    @get:Rule val host: RuleChain = ComposeHost.around(compose)

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private lateinit var nav: NavHostController

    @Test fun detailShowsTheScheduleRunsItOpensARunsChatAndLeavesWhenItIsGone() {
        val schedule = Schedule("nightly/1 ?", "Nightly build", "run the build", cron = "0 2 * * *")
        val schedules = mutableStateOf(listOf(schedule))
        val runs = mutableStateOf(listOf(ScheduleExecution("run-1", schedule.id, 1_000L, 2_000L, sessionId = "ses_1")))
        val pendingOpen: MutableState<Pair<String, String>?> = mutableStateOf(null)
        compose.setContent {
            nav = rememberNavController()
            val content = remember(nav) {
                ScheduleAndVoiceRouteContent(nav, mutableStateOf<Any?>(null), app.scheduleRepository, app, pendingOpen, app,
                    schedules, runs, mutableStateOf<Any?>(null))
            }
            NavHost(nav, "schedules") {
                composable("schedules") { Text("the list") }
                composable("chat") { Text("the chat") }
                composable("schedule-detail/{scheduleId}", listOf(navArgument("scheduleId") { type = NavType.StringType })) { entry ->
                    content.invoke(this, entry, currentComposer, 0)
                }
            }
        }
        val detail = "schedule-detail/" + WakeWordNormalizer.encodeArgument(schedule.id)
        compose.runOnIdle { nav.navigate(detail) }
        compose.onNodeWithText("Nightly build").assertExists()
        compose.onNodeWithText("run the build").assertExists()

        compose.onNodeWithText("Run now").performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(ScheduleExecutionService::class.java.name, started.component?.className)

        compose.onNodeWithText("Open chat").performClick()
        compose.onNodeWithText("the chat").assertExists()
        assertEquals("ses_1" to "Nightly build", pendingOpen.value)

        compose.runOnIdle { nav.popBackStack() }
        compose.onNodeWithText("Nightly build").assertExists()
        compose.runOnIdle { schedules.value = emptyList() }
        compose.onNodeWithText("the list").assertExists()
    }
}
