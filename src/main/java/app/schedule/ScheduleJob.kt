/*
 * One row of the schedule list: the schedule with its next fire time, drawn as an EventCardContent
 * card. The card is opened by a tap; its menu runs, edits or deletes the schedule, and its switch
 * enables it. Which row's menu is open is the list's state (the row's key, or null). The row's
 * status line tells whether the schedule's newest run is still on, else whether it is enabled.
 */
package app.schedule

import androidx.compose.foundation.clickable
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import app.runtime.AgentRuntime
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution
import java.time.Instant

data class ScheduleJob(val jobId: String, val schedule: Schedule, val nextFireAt: Instant?)

/** What a schedule is doing, for its card's status line. */
enum class SessionStatus { Enabled, Disabled, Running, Queued, Waiting }

class ModelItem(val time: SessionStatus) {
    fun isRunning(): Boolean = time == SessionStatus.Running
}

/** The menu of one row is open while the list's key state holds that row's key. */
private class KeyedState(private val state: MutableState<String?>, private val key: String) : MutableState<Boolean> {
    override var value: Boolean
        get() = state.value == key
        set(open) { state.value = if (open) key else if (state.value == key) null else state.value }
    override fun component1() = value
    override fun component2(): (Boolean) -> Unit = { value = it }
}

@Composable
fun ScheduleJobRow(
    job: ScheduleJob,
    statuses: List<AgentRuntime>,
    onJobClick: (ScheduleJob) -> Unit,
    recentRuns: List<ScheduleExecution>,
    onToggle: (ScheduleJob) -> Unit,
    onEdit: (ScheduleJob) -> Unit,
    onDelete: (ScheduleJob) -> Unit,
    onAction: (ScheduleJob, Boolean) -> Unit,
    state: MutableState<String?>,
) {
    val schedule = job.schedule
    val latest = recentRuns.filter { it.scheduleId == schedule.id }.maxByOrNull { it.startedAt }
    val status = when {
        latest?.isRunning() == true -> SessionStatus.Running
        schedule.enabled -> SessionStatus.Enabled
        else -> SessionStatus.Disabled
    }
    val expanded = remember(state, job.jobId) { KeyedState(state, job.jobId) }
    Card(Modifier.clickable { onJobClick(job) }.testTag("schedule-" + schedule.id)) {
        EventCardContent(
            statuses.firstOrNull { it.id == schedule.runtimeId },
            schedule,
            { enabled -> onAction(job, enabled) },
            { onToggle(job) },
            { onEdit(job) },
            { onDelete(job) },
            LocalContext.current,
            ModelItem(status),
            job.nextFireAt,
            expanded,
        )()
    }
}
