/*
 * The schedule-edit route (ScheduleScreenContent2) in a NavHost as AppNavGraph registers it: the
 * list's "new" step (NavigationActions 7) opens an empty editor whose save stores the schedule
 * (ScheduleActionCallback) and returns; the edit step (NavigationActions2 kind 2) carries an
 * encoded id that the route decodes back to the schedule, whose edit replaces it.
 */
package app.ui2

import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import app.chat.ChatUiState
import app.runtime.AgentRuntime
import app.sync.CatalogState
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.testing.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleEditRouteTest {
    private val compose = createComposeRule()

    @get:Rule val host: RuleChain = ComposeHost.around(compose)

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private val repository = app.scheduleRepository
    private lateinit var nav: NavHostController

    @Test fun newAndEditStepsOpenTheEditorWhoseSaveStoresAndReturns() {
        repository.save(Schedule("daily/1 ?", "Morning check", "look at the logs", cron = "0 8 * * *"))
        compose.setContent {
            nav = rememberNavController()
            val schedules = remember { mutableStateOf(emptyList<Schedule>()) }
            schedules.value = repository.schedules.collectAsState().value
            val content = remember(nav) {
                ScheduleScreenContent2(app.settingsRepository, repository, nav, schedules, mutableStateOf(emptyList<AgentRuntime>()),
                    mutableStateOf(app.settingsRepository.settings.value), mutableStateOf(CatalogState(null)), mutableStateOf<ChatUiState?>(null))
            }
            NavHost(nav, "schedules") {
                composable("schedules") { Text("the list") }
                composable("schedule-edit?scheduleId={scheduleId}",
                    listOf(navArgument("scheduleId") { type = NavType.StringType; nullable = true })) { entry ->
                    content.invoke(this, entry, currentComposer, 0)
                }
            }
        }
        compose.runOnIdle { NavigationActions(nav, 7).invoke() }
        compose.onNodeWithText("New schedule").assertExists()
        compose.onNodeWithTag("schedule-title").performTextInput("Evening report")
        compose.onNodeWithTag("schedule-prompt").performTextInput("sum up the day")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("the list").assertExists()
        assertEquals(listOf("Morning check", "Evening report"), repository.schedules.value.map { it.title })

        compose.runOnIdle { NavigationActions2(nav, 2).invoke("daily/1 ?") }
        compose.onNodeWithTag("schedule-title").performTextReplacement("Morning review")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("the list").assertExists()
        assertEquals("Morning review", repository.store.find("daily/1 ?")?.title)
        assertEquals("0 8 * * *", repository.store.find("daily/1 ?")?.cron)
    }
}
