/*
 * Draws one event as a card row with a location icon, the title, a schedule line, a status line,
 * an enable switch and an overflow menu. Colours follow event.enabled, and disabled events are
 * dimmed to onSurfaceVariant. The schedule line prefers an exact trigger time. Otherwise it turns
 * a parsable cron expression into a daily, weekly or monthly phrase. The status line chooses
 * between running, next start, reminder time and none. The expanded state is owned by the caller,
 * and here it is written only through the menu's dismiss callback.
 */
package app.schedule

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.runtime.AgentRuntime
import app.settings2.targetLabel
import com.dalvaro.andcode.R
import com.dalvaro.andcode.data.schedule.Schedule
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale

internal class EventCardContent(
    private val location: AgentRuntime?,
    private val event: Schedule,
    private val onToggle: (Boolean) -> Unit,
    private val onClick: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val context: Context,
    private val reminder: ModelItem?,
    private val startTime: Instant?,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null location passes null to ScheduleIcons.icon, and the label used as content
            // description stays null.
            val icon = rememberVectorPainter(ScheduleIcons.icon(location?.sourceKind))
            val locText = if (location == null) null else targetLabel(location)
            val locColor =
                if (event.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            Icon(
                painter = icon,
                contentDescription = locText,
                modifier = Modifier.size(20.dp),
                tint = locColor,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1.0f)) {
                val enabled = event.enabled
                val titleColor =
                    if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
                Text(
                    text = event.title,
                    color = titleColor,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // An exact trigger timestamp wins over cron, so the cron expression is consulted
                // only when triggerAt is null.
                val triggerAt = event.triggerAt
                var scheduleText: String?
                if (triggerAt != null) {
                    scheduleText = TimeFormats.formatTimestamp(context, triggerAt)
                } else {
                    scheduleText = event.cron
                    // Parsing runs only for a non-null cron string. When parsing gives null, the
                    // raw expression stays as the text, and when cron itself is null the text
                    // becomes empty.
                    val parsed = scheduleText?.let { CronParser.parse(it) }
                    if (parsed != null) {
                        // Only a single fixed time of day gets a readable description; otherwise the raw expression is shown
                        if (parsed.hour.values().size == 1 && parsed.minute.values().size == 1) {
                            val time = LocalTime.of(parsed.hour.values().first(), parsed.minute.values().first())
                            val timeText = TimeFormats.timeFormatter.format(time)
                            // These equality checks hold only when values() yields exactly these
                            // numbers in ascending order. Daily therefore means every day of month
                            // 1..31 and every weekday 0..6 are listed.
                            val daily = parsed.dayOfMonth.values() == (1..31).toList() &&
                                parsed.dayOfWeek.values() == (0..6).toList()
                            // Weekly needs every day of month and exactly one weekday, and monthly
                            // needs the reverse. A rule that pins both day fields, or lists
                            // several weekdays, matches none of the three and keeps the raw
                            // expression.
                            val weekly = parsed.dayOfMonth.values() == (1..31).toList() &&
                                parsed.dayOfWeek.values().size == 1
                            val monthly = parsed.dayOfMonth.values().size == 1 &&
                                parsed.dayOfWeek.values() == (0..6).toList()
                            if (daily) {
                                scheduleText = context.getString(R.string.schedule_cron_daily, timeText)
                            } else if (weekly) {
                                // Cron counts Sunday as 0, java.time as 7
                                val day = parsed.dayOfWeek.values().first()
                                // For example, day 0 becomes DayOfWeek.of(7), which is Sunday,
                                // while day 3 stays DayOfWeek.of(3), which is Wednesday.
                                scheduleText = context.getString(
                                    R.string.schedule_cron_weekly,
                                    DayOfWeek.of(if (day == 0) 7 else day)
                                        .getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                                    timeText
                                )
                            } else if (monthly) {
                                scheduleText = context.getString(
                                    R.string.schedule_cron_monthly,
                                    parsed.dayOfMonth.values().first(),
                                    timeText
                                )
                            }
                        }
                    } else if (scheduleText == null) {
                        scheduleText = ""
                    }
                }
                Text(
                    text = scheduleText ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A disabled event with a startTime falls through to the reminder or no-next text,
                // so no next start is ever shown for a disabled event.
                val text1 = if (reminder != null && reminder.isRunning()) {
                    stringResource(R.string.schedule_event_running)
                } else if (startTime != null && enabled) {
                    // startTime is an Instant and is converted to epoch milliseconds, the same
                    // form formatTimestamp receives for triggerAt above.
                    stringResource(
                        R.string.schedule_event_next,
                        TimeFormats.formatTimestamp(context, startTime.toEpochMilli())
                    )
                } else if (reminder != null) {
                    stringResource(
                        R.string.schedule_event_reminder,
                        TimeFormats.statusText(context, reminder.time)
                    )
                } else {
                    stringResource(R.string.schedule_event_no_next)
                }
                Text(
                    text = text1,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The switch mirrors event.enabled and only reports the new value through onToggle;
            // the event itself is not changed here.
            Switch(
                checked = event.enabled,
                onCheckedChange = onToggle,
            )
            // Reading expanded.value here subscribes this composable to it, so opening or closing
            // the menu recomposes the row.
            val expVal = expanded.value
            // Remembered without keys, so the lambda stays the same across recompositions and
            // keeps writing the expanded state it captured first.
            val onExpandedChange = remember { { value: Boolean -> expanded.value = value } }
            TtsScreenContent.EventMenu(
                expanded = expVal,
                onDismiss = onExpandedChange,
                onClick = onClick,
                onEdit = onEdit,
                onDelete = onDelete,
            )
        }
    }
}
