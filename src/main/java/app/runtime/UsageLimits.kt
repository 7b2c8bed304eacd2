/*
 * agy's usage limits as `agy --output-format json --print /usage` reports them: per plan group,
 * how much of the five-hour and the seven-day window is used and when each resets.
 */
package app.runtime

data class UsageLimitWindow(val usedPercent: Float, val resetAtEpochSec: Long?)

data class UsageLimitGroup(val slug: String, val name: String, val fiveHour: UsageLimitWindow?, val sevenDay: UsageLimitWindow?)

/** The groups of one usage query and when it was made. */
data class AntigravityCompanion(val groups: List<UsageLimitGroup>, val fetchedAt: Long)
