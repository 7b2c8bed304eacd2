/*
 * Reads a five-field cron expression ("minute hour day-of-month month day-of-week"; each field
 * "*", a number, a range "a-b", a step "*" or range followed by "/n", or a comma list of these;
 * Sunday is 0, and 7 is read as 0) and finds the next time it matches. When both day fields are
 * restricted, a day matches if either does, as in cron. Anything else gives null.
 */
package app.schedule

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object CronParser {
    class Field(private val values: List<Int>, val full: Boolean) {
        /** The matching numbers in ascending order. */
        fun values(): List<Int> = values
        operator fun contains(value: Int) = value in values
    }

    class Expression(val minute: Field, val hour: Field, val dayOfMonth: Field, val month: Field, val dayOfWeek: Field) {
        private fun matches(day: LocalDate): Boolean {
            if (day.monthValue !in month) return false
            val dom = day.dayOfMonth in dayOfMonth
            val dow = day.dayOfWeek.value % 7 in dayOfWeek
            return if (dayOfMonth.full || dayOfWeek.full) dom && dow else dom || dow
        }

        /** The first matching minute after [after], looked for over the next five years. */
        fun next(after: Instant, zone: ZoneId): Instant? {
            val start = after.atZone(zone).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
            var day = start.toLocalDate()
            val last = day.plusYears(5)
            while (!day.isAfter(last)) {
                if (matches(day)) {
                    for (h in hour.values()) for (m in minute.values()) {
                        val time = day.atTime(LocalTime.of(h, m)).atZone(zone)
                        if (!time.isBefore(start)) return time.toInstant()
                    }
                }
                day = day.plusDays(1)
            }
            return null
        }
    }

    fun parse(text: String): Expression? {
        val parts = text.trim().split(Regex("\\s+"))
        if (parts.size != 5) return null
        return Expression(
            field(parts[0], 0, 59) ?: return null,
            field(parts[1], 0, 23) ?: return null,
            field(parts[2], 1, 31) ?: return null,
            field(parts[3], 1, 12) ?: return null,
            field(parts[4], 0, 7)?.let { f -> Field(f.values().map { it % 7 }.distinct().sorted(), f.full) } ?: return null,
        )
    }

    private fun field(text: String, min: Int, max: Int): Field? {
        val values = sortedSetOf<Int>()
        for (item in text.split(',')) {
            val (range, step) = item.split('/').let { if (it.size == 2) it[0] to (it[1].toIntOrNull() ?: return null) else if (it.size == 1) it[0] to 1 else return null }
            if (step < 1) return null
            val (from, to) = when {
                range == "*" -> min to max
                '-' in range -> range.split('-').let { (it[0].toIntOrNull() ?: return null) to (it.getOrNull(1)?.toIntOrNull() ?: return null) }
                else -> (range.toIntOrNull() ?: return null).let { it to if (step > 1) max else it }
            }
            if (from < min || to > max || from > to) return null
            values.addAll(from..to step step)
        }
        return Field(values.toList(), text == "*")
    }
}
