/*
 * The schedule editor's form. A schedule fires once (the date at startTime), daily at dailyTime,
 * weekly on selectedDay at weeklyTime, or on a cron expression; label is the time zone it is read
 * in (blank for the device's). The time dialog writes the field that timeTarget names. toSchedule
 * gives the edited schedule, or null while the form is incomplete.
 */
package app.schedule

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalvaro.andcode.data.schedule.Schedule
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

class ScheduleState(schedule: Schedule?, now: Long = System.currentTimeMillis()) {
    enum class Mode { ONCE, DAILY, WEEKLY, CRON }

    /** Which time field the time dialog writes; NONE while it is closed. */
    enum class TimeTarget { START, END, DAILY, WEEKLY, NONE }

    private val id = schedule?.id ?: UUID.randomUUID().toString()
    private val base = schedule
    private val cron = schedule?.cron?.let { CronParser.parse(it) }
    private val zone = schedule?.timeZone?.let { ConfigApplier.resolveTimeZone(it) } ?: ZoneId.systemDefault()
    private val fixedTime = cron?.takeIf { it.hour.values().size == 1 && it.minute.values().size == 1 }
        ?.let { LocalTime.of(it.hour.values().first(), it.minute.values().first()) }
    private val start = java.time.Instant.ofEpochMilli(schedule?.triggerAt ?: (now + 3_600_000)).atZone(zone)

    val title = mutableStateOf(schedule?.title.orEmpty())
    val prompt = mutableStateOf(schedule?.prompt.orEmpty())
    val mode = mutableStateOf(
        when {
            schedule == null || schedule.triggerAt != null -> Mode.ONCE
            fixedTime != null && cron!!.dayOfMonth.full && cron.dayOfWeek.full && cron.month.full -> Mode.DAILY
            fixedTime != null && cron!!.dayOfMonth.full && cron.month.full && cron.dayOfWeek.values().size == 1 -> Mode.WEEKLY
            else -> Mode.CRON
        }
    )
    val cronText = mutableStateOf(schedule?.cron.orEmpty())
    val label = mutableStateOf(schedule?.timeZone.orEmpty())
    val date: MutableState<LocalDate> = mutableStateOf(start.toLocalDate())
    val startTime: MutableState<LocalTime> = mutableStateOf(start.toLocalTime().withSecond(0).withNano(0))
    val endTime: MutableState<LocalTime?> = mutableStateOf(null)
    val dailyTime: MutableState<LocalTime> = mutableStateOf(fixedTime ?: LocalTime.of(9, 0))
    val weeklyTime: MutableState<LocalTime> = mutableStateOf(fixedTime ?: LocalTime.of(9, 0))
    val selectedDay: MutableState<DayOfWeek> = mutableStateOf(
        cron?.dayOfWeek?.values()?.singleOrNull()?.let { DayOfWeek.of(if (it == 0) 7 else it) } ?: DayOfWeek.MONDAY
    )
    val target = mutableStateOf(TimeTarget.NONE)
    val runtimeId = mutableStateOf(schedule?.runtimeId)
    val directory = mutableStateOf(schedule?.directory.orEmpty())
    val sessionId = mutableStateOf(schedule?.sessionId)
    val model = mutableStateOf(schedule?.let { s -> s.modelId?.let { (s.providerId ?: "") + "/" + it } })
    val agent = mutableStateOf(schedule?.agent)
    val autoApprove = mutableStateOf(schedule?.autoApprove ?: false)
    val notify = mutableStateOf(schedule?.notify ?: true)

    fun timeTarget(): TimeTarget = target.value

    fun toSchedule(): Schedule? {
        if (title.value.isBlank() || prompt.value.isBlank()) return null
        val tz = label.value.takeIf { it.isNotBlank() }
        val zoneId = if (tz == null) ZoneId.systemDefault() else ConfigApplier.resolveTimeZone(tz) ?: return null
        val (triggerAt, cronValue) = when (mode.value) {
            Mode.ONCE -> date.value.atTime(startTime.value).atZone(zoneId).toInstant().toEpochMilli() to null
            Mode.DAILY -> null to "${dailyTime.value.minute} ${dailyTime.value.hour} * * *"
            Mode.WEEKLY -> null to "${weeklyTime.value.minute} ${weeklyTime.value.hour} * * ${selectedDay.value.value % 7}"
            Mode.CRON -> null to (cronText.value.trim().takeIf { CronParser.parse(it) != null } ?: return null)
        }
        val (providerId, modelId) = model.value?.split('/', limit = 2)?.let { it[0].ifBlank { null } to it.getOrNull(1) } ?: (null to null)
        return Schedule(
            id = id,
            title = title.value.trim(),
            prompt = prompt.value.trim(),
            enabled = base?.enabled ?: true,
            triggerAt = triggerAt,
            cron = cronValue,
            timeZone = tz,
            runtimeId = runtimeId.value,
            directory = directory.value.trim().ifBlank { null },
            sessionId = sessionId.value,
            providerId = providerId,
            modelId = modelId,
            agent = agent.value,
            autoApprove = autoApprove.value,
            notify = notify.value,
        )
    }
}
