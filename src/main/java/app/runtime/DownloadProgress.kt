/*
 * The items ComposableRenderer's download kind (the else kind) and details kind (22) take from
 * this package.
 */
package app.runtime

/** A download under way (the else kind): files done of all, a detail line and a 0..1 share, null while unknown. */
data class ClaudeStreamParser(val completed: Int, val total: Int, val detail: String, val progress: Float?)

/** One label/value line of a details list (kind 22). */
data class DetailItem(val label: String, val value: String)
