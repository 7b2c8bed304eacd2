/*
 * The schedules and their runs, kept in one JSON file (filesDir/schedules.json) and observed as
 * StateFlows by the schedule screens. Every change is written through at once; an unreadable file
 * counts as empty. Only the newest MAX_EXECUTIONS runs are kept.
 */
package app.schedule

import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class ScheduleStore(private val file: File) {
    @Serializable
    private class Contents(val schedules: List<Schedule> = emptyList(), val executions: List<ScheduleExecution> = emptyList())

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val contents = runCatching { json.decodeFromString(Contents.serializer(), file.readText()) }.getOrNull() ?: Contents()
    private val schedulesState = MutableStateFlow(contents.schedules)
    private val executionsState = MutableStateFlow(contents.executions)
    val schedules: StateFlow<List<Schedule>> = schedulesState.asStateFlow()
    val executions: StateFlow<List<ScheduleExecution>> = executionsState.asStateFlow()

    fun find(id: String): Schedule? = schedulesState.value.firstOrNull { it.id == id }

    /** Replaces the schedule with the same id, or adds it at the end. */
    fun upsert(schedule: Schedule) = change {
        val list = schedulesState.value
        schedulesState.value = if (list.any { it.id == schedule.id }) list.map { if (it.id == schedule.id) schedule else it } else list + schedule
    }

    /** Drops the schedule and its runs. */
    fun remove(id: String) = change {
        schedulesState.value = schedulesState.value.filterNot { it.id == id }
        executionsState.value = executionsState.value.filterNot { it.scheduleId == id }
    }

    fun addExecution(execution: ScheduleExecution) = change {
        executionsState.value = (listOf(execution) + executionsState.value).take(MAX_EXECUTIONS)
    }

    fun updateExecution(id: String, transform: (ScheduleExecution) -> ScheduleExecution) = change {
        executionsState.value = executionsState.value.map { if (it.id == id) transform(it) else it }
    }

    private fun change(block: () -> Unit) = synchronized(this) {
        block()
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(Contents.serializer(), Contents(schedulesState.value, executionsState.value)))
    }

    companion object {
        const val MAX_EXECUTIONS = 200
    }
}
