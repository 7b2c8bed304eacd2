/*
 * Reads the time zone a schedule's editor names: a zone id such as "Europe/Paris" or an offset
 * such as "+02:00" or "UTC"; null when the text names none.
 */
package app.schedule

import java.time.ZoneId

object ConfigApplier {
    fun resolveTimeZone(text: String): ZoneId? = runCatching { ZoneId.of(text.trim()) }.getOrNull()
}
