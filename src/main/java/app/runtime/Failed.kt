/*
 * A failure reason that holds only a free-text reason.
 */
package app.runtime

data class Failed(val reason: String) : FailureReason
