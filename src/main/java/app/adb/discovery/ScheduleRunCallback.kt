/*
 * "Open chat" on a schedule's run: the run's session becomes the pending open request (session id,
 * the schedule title), which the chat completes once a runtime is there (SessionOpener),
 * and the chat page is shown.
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
    val pendingOpen: MutableState<*>,
    val sessionState: MutableState<*>,
    val kind: Int,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(run: Any?) {
        val sessionId = (run as ScheduleExecution).sessionId ?: return
        (pendingOpen as MutableState<Any?>).value = sessionId to schedule.title
        navHost.navigate("chat")
    }
}
