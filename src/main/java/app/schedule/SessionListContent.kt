/*
 * Adds schedule job rows to a lazy list, passing every callback, the status and run lists, and the
 * shared state unchanged to each row.
 */
package app.schedule

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import app.runtime.AgentRuntime
import com.dalvaro.andcode.data.schedule.ScheduleExecution

// One row per scheduled job, keyed by the job.
fun LazyListScope.sessionListContent(
    jobs: List<ScheduleJob>,
    statuses: List<AgentRuntime>,
    onJobClick: (ScheduleJob) -> Unit,
    recentRuns: List<ScheduleExecution>,
    onToggle: (ScheduleJob) -> Unit,
    onEdit: (ScheduleJob) -> Unit,
    onDelete: (ScheduleJob) -> Unit,
    onAction: (ScheduleJob, Boolean) -> Unit,
    state: MutableState<String?>,
) {
    // Compose rejects duplicate keys, so jobIds must be unique within the list. Stable keys keep
    // each row's state attached to its job when the list reorders.
    items(jobs, key = { it.jobId }) { job ->
        ScheduleJobRow(
            job = job,
            statuses = statuses,
            onJobClick = onJobClick,
            recentRuns = recentRuns,
            onToggle = onToggle,
            onEdit = onEdit,
            onDelete = onDelete,
            onAction = onAction,
            state = state,
        )
    }
}
