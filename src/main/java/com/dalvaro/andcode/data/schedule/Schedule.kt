/*
 * A scheduled prompt and the record of one of its runs, as the schedule store keeps them (the
 * descriptors in app.ui2.ScheduleScreenContent name this package). A schedule fires once at
 * triggerAt, or on every time its cron expression ("minute hour day-of-month month day-of-week",
 * read in timeZone or the device's zone) matches; each run sends prompt to the runtime named by
 * runtimeId (the selected one when null), in sessionId or in a new session in directory.
 */
package com.dalvaro.andcode.data.schedule

import kotlinx.serialization.Serializable

@Serializable
data class Schedule(
    val id: String,
    val title: String,
    val prompt: String,
    val enabled: Boolean = true,
    val triggerAt: Long? = null,
    val cron: String? = null,
    val timeZone: String? = null,
    val runtimeId: String? = null,
    val directory: String? = null,
    val sessionId: String? = null,
    val providerId: String? = null,
    val modelId: String? = null,
    val agent: String? = null,
    /** Permission requests of a run are granted once (SessionEventHandler's persistApproval). */
    val autoApprove: Boolean = false,
    /** Questions and permission requests of a run are posted as notifications. */
    val notify: Boolean = true,
)

@Serializable
data class ScheduleExecution(
    val id: String,
    val scheduleId: String,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val sessionId: String? = null,
    val error: String? = null,
) {
    fun isRunning(): Boolean = finishedAt == null
}
