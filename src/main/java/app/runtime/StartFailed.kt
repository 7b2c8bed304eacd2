/*
 * An action outcome for a failed start, with optional detail text.
 */
package app.runtime

data class StartFailed(val detail: String?) : ActionOutcome
