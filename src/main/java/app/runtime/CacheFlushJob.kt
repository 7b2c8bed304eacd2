/*
 * Runs one flush of the held store through CacheStore.flush; the method can only be called with a
 * CoroutineScope receiver.
 */
package app.runtime

import kotlinx.coroutines.CoroutineScope

class CacheFlushJob(private val store: CacheStore) {

    suspend fun CoroutineScope.flush() {
        // 失敗は無視する。
        runCatching { CacheStore.flush(store) }
    }
}
