/*
 * "Run now" of a schedule: kind 0 gets the schedule's id (the schedule list), kind 1 the schedule
 * (its detail screen, where it is also called ScheduleContextCallback); the repository starts the
 * run service for it.
 */
package app.ui2

import android.content.Context
import app.schedule.ScheduleRepository
import com.dalvaro.andcode.data.schedule.Schedule

typealias ScheduleContextCallback = ScheduleRunAction

class ScheduleRunAction(private val repository: ScheduleRepository, val context: Context, val kind: Int) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        repository.runNow(if (kind == 0) arg as String else (arg as Schedule).id)
    }
}
