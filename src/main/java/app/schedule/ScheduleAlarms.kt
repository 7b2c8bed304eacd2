/*
 * Sets the AlarmManager alarm of each enabled schedule for its next fire time. The alarm starts
 * ScheduleExecutionService with the schedule id; its PendingIntent's request code is the id's
 * hashCode, so the alarm can be found again to cancel it. Exact alarms are used when the app may
 * set them (always below API 31), inexact ones otherwise. The fire time of every alarm set is kept
 * in the preferences file "schedule_alarms" (forget and persist update it). Typealias
 * AlarmScheduler.
 */
package app.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.feature.schedule.ScheduleExecutionService
import java.time.Instant
import java.time.ZoneId

typealias AlarmScheduler = ScheduleAlarms

class ScheduleAlarms(
    private val context: Context,
    private val schedules: () -> List<Schedule>,
    private val clock: () -> Long = CurrentTimeMillis.instance,
) {
    val alarmManager: AlarmManager = context.getSystemService(AlarmManager::class.java)!!
    private val prefs = context.getSharedPreferences("schedule_alarms", Context.MODE_PRIVATE)
    private val scheduled = HashMap<String, Long>().apply { prefs.all.forEach { (k, v) -> if (v is Long) put(k, v) } }

    /** When [schedule] fires next: null when it is disabled, its one time has passed, or its cron never matches. */
    fun nextFireAt(schedule: Schedule): Instant? {
        if (!schedule.enabled) return null
        val now = clock()
        schedule.triggerAt?.let { return if (it > now) Instant.ofEpochMilli(it) else null }
        val zone = schedule.timeZone?.let { ConfigApplier.resolveTimeZone(it) } ?: ZoneId.systemDefault()
        return schedule.cron?.let { CronParser.parse(it) }?.next(Instant.ofEpochMilli(now), zone)
    }

    /** Sets the alarm of [schedule] for its next fire time, or cancels it when there is none. */
    fun schedule(schedule: Schedule) {
        val next = nextFireAt(schedule)
        if (next == null) {
            pendingIntentFor(schedule.id, schedule.id.hashCode(), 0, true)?.let { alarmManager.cancel(it) }
            forget(schedule.id)
            return
        }
        val intent = pendingIntentFor(schedule.id, schedule.id.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT, false)!!
        if (exactAlarmsAllowed()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toEpochMilli(), intent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toEpochMilli(), intent)
        }
        scheduled[schedule.id] = next.toEpochMilli()
    }

    /** The PendingIntent that starts the run of schedule [key]; with [noCreate], null when none exists. */
    fun pendingIntentFor(key: String, requestCode: Int, flags: Int, noCreate: Boolean): PendingIntent? {
        val intent = ScheduleExecutionService.intent(context, key).setData(Uri.parse("andcode-schedule:$key"))
        val all = flags or PendingIntent.FLAG_IMMUTABLE or if (noCreate) PendingIntent.FLAG_NO_CREATE else 0
        return PendingIntent.getForegroundService(context, requestCode, intent, all)
    }

    fun forget(key: String) {
        scheduled.remove(key)
    }

    fun persist() {
        prefs.edit().clear().apply { scheduled.forEach { (k, v) -> putLong(k, v) } }.apply()
    }

    fun exactAlarmsAllowed(): Boolean = Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()

    /** Opens the system page where the user lets the app set exact alarms (API 31+), else the app's details. */
    fun requestExactAlarmPermission() {
        val uri = Uri.parse("package:" + context.packageName)
        val action = if (Build.VERSION.SDK_INT >= 31) "android.settings.REQUEST_SCHEDULE_EXACT_ALARM" else "android.settings.APPLICATION_DETAILS_SETTINGS"
        context.startActivity(Intent(action, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Sets every schedule's alarm again, as after a start or a change of the exact-alarm permission. */
    fun rescheduleAll() {
        val list = schedules()
        scheduled.keys.filter { id -> list.none { it.id == id } }.forEach { forget(it) }
        list.forEach { schedule(it) }
        persist()
    }
}
