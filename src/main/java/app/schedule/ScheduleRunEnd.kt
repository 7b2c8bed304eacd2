/*
 * How a scheduled run is followed: SessionEventHandler records the run's last activity in a
 * SessionActivity and ends the collection of the event stream by throwing a ScheduleException
 * whose reason says whether the session went idle (SessionFinished) or failed (SessionErrorInfo).
 */
package app.schedule

class SessionActivity(@Volatile var lastActivityMillis: Long)

sealed interface ScheduleEnd

object SessionFinished : ScheduleEnd

data class SessionErrorInfo(val message: String?, val isAbort: Boolean) : ScheduleEnd

class ScheduleException(val reason: ScheduleEnd) : RuntimeException(reason.toString())
