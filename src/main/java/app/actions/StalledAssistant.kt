/*
 * A run whose prompt the runtime accepted but that has shown no progress for [idleMillis]; the
 * stalled-session notification (StalledSessionHandler) describes it.
 */
package app.actions

data class StalledAssistant(val idleMillis: Long)
