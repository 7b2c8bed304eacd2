/*
 * Holds the outcome of a project action, its output text and whether that output was truncated.
 */
package app.runtime

data class ProjectActionResult(
    val outcome: ActionOutcome,
    val output: String,
    val truncated: Boolean
)
