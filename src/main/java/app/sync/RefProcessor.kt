/*
 * Processes one session item under a key (ProcessRefsJob runs it over a list, one after another).
 */
package app.sync

fun interface RefProcessor {
    suspend fun process(item: SessionItem, key: String)
}
