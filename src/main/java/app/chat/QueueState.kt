/*
 * The chat list's auto-scroll state (ScopeCollector kind 3): whether it is on, the window of
 * items last loaded, and the number of items that remain.
 */
package app.chat

data class QueueState(val isActive: Boolean = false, val limit: Int = 0, val count: Int = 0)
