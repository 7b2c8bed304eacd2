/*
 * What the schedule screens change: saving, enabling and deleting a schedule keeps its alarm in
 * step, and "run now" starts ScheduleExecutionService at once. Typealiases also name it
 * TtsStateHolder and ScheduleController.
 */
package app.schedule

import android.content.Context
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.feature.schedule.ScheduleExecutionService

typealias TtsStateHolder = ScheduleRepository
typealias ScheduleController = ScheduleRepository

class ScheduleRepository(private val context: Context, val store: ScheduleStore, val scheduler: ScheduleAlarms) {
    val schedules get() = store.schedules
    val executions get() = store.executions

    fun save(schedule: Schedule) {
        store.upsert(schedule)
        scheduler.schedule(schedule)
        scheduler.persist()
    }

    fun setEnabled(id: String, enabled: Boolean) {
        store.find(id)?.let { save(it.copy(enabled = enabled)) }
    }

    /** Removes the schedule with its runs, cancels its alarm and forgets it. */
    fun delete(id: String) {
        store.remove(id)
        scheduler.pendingIntentFor(id, id.hashCode(), 0, true)?.let { scheduler.alarmManager.cancel(it) }
        scheduler.forget(id)
        scheduler.persist()
    }

    fun runNow(id: String) {
        context.startForegroundService(ScheduleExecutionService.intent(context, id))
    }
}
