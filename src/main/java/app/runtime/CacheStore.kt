/*
 * A store that keeps its writes in memory until it is flushed (CacheFlushJob runs one flush).
 */
package app.runtime

interface CacheStore {
    suspend fun flush()

    companion object {
        @JvmStatic
        suspend fun flush(store: CacheStore) = store.flush()
    }
}
