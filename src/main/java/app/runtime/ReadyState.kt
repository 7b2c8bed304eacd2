package app.runtime

/** Ready state carrying the [version]. */
data class Ready(val version: String) : RuntimeState
