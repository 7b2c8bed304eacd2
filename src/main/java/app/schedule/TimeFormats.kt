/*
 * Holds shared formatting helpers for schedule screens: a locale-dependent timestamp, localized
 * status labels and a fixed 24-hour clock pattern.
 */
package app.schedule

import android.content.Context
import com.dalvaro.andcode.R
import java.text.DateFormat
import java.time.format.DateTimeFormatter
import java.util.Date

internal object TimeFormats {
    fun formatTimestamp(
        context: Context,
        millis: Long,
    ): String {
        // Uses the default locale and time zone with a medium date and a short time.
        val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        return formatter.format(Date(millis))
    }

    fun statusText(
        context: Context,
        status: SessionStatus,
    ): String =
        when (status) {
            SessionStatus.Enabled -> context.getString(R.string.schedule_status_enabled)
            SessionStatus.Disabled -> context.getString(R.string.schedule_status_disabled)
            SessionStatus.Running -> context.getString(R.string.schedule_status_running)
            SessionStatus.Queued -> context.getString(R.string.schedule_status_queued)
            SessionStatus.Waiting -> context.getString(R.string.schedule_status_waiting)
        }

    /**
     * HH gives hours 00–23, so 2:05 pm shows as 14:05 whatever the locale prefers.
     */
    val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
}
