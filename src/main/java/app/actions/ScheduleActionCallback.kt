/*
 * The schedule editor's save (kind 15): the edited schedule is stored, with its alarm set, and
 * the editor is left. A null schedule (an incomplete form) does nothing. scheduleId is the id the
 * editor was opened with (null for a new schedule).
 */
package app.actions

import androidx.navigation.NavHostController
import app.schedule.ScheduleRepository
import com.dalvaro.andcode.data.schedule.Schedule

class ScheduleActionCallback(
    val scheduleId: String?,
    private val repository: ScheduleRepository,
    private val navigator: NavHostController,
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(edited: Any?) {
        val schedule = edited as Schedule? ?: return
        repository.save(schedule)
        navigator.popBackStack()
    }
}
