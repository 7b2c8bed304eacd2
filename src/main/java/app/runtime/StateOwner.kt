/*
 * Owns a state that its source loads; RetryCoroutine runs one fetch on it.
 */
package app.runtime

interface StateOwner {
    val source: Source

    /** Loads the state once; a null key loads it without one. */
    fun interface Source {
        suspend fun fetchOnce(key: Any?): Any?
    }
}
