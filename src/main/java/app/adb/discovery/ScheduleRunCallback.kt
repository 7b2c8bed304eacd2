/*
 * "Open chat" on a schedule's run: the schedule's runtime is selected, the run's session becomes
 * the session to open (id, the schedule's title; the app's root opens it in the chat) and the chat
 * page is shown, as a search hit opens its session.
 */
package app.adb.discovery

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution

class ScheduleRunCallback(
    val schedule: Schedule,
    val application: AndCodeApplication,
    val navHost: NavHostController,
    val chatState: MutableState<*>,
    val sessionToOpen: MutableState<*>,
    val kind: Int,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(run: Any?) {
        val sessionId = (run as ScheduleExecution).sessionId ?: return
        val runtimeId = schedule.runtimeId
        if (runtimeId != null && runtimeId != application.agentController.activeRuntime.value?.id) {
            application.agentController.select(runtimeId)
        }
        (sessionToOpen as MutableState<Any?>).value = sessionId to schedule.title
        navHost.navigate("chat") { popUpTo("chat"); launchSingleTop = true }
    }
}
