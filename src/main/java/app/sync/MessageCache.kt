/*
 * Turns the messages of one session into token and cost usage records. Results for remote
 * assistants are cached in a bounded, least recently used map keyed by assistant id and session
 * id. A cached entry is reused only while the session's update stamp still matches. Otherwise the
 * messages are fetched on the I/O dispatcher through MessageFetcher, filtered, and stored back.
 */
package app.sync

import app.runtime.AgentRuntime
import app.runtime.ProviderKind
import app.runtime.RuntimeKind
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MessageCache(
    val assistants: () -> List<AgentRuntime>,
    val maxConcurrency: Int = 4,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Access-ordered, so the first key is the least recently used one.
    val cache = LinkedHashMap<String, CacheEntry>(64, 0.75f, true)

    suspend fun loadUsage(item: SessionItem, assistant: AgentRuntime?): ChatUsage {
        // Skipped providers return before any cache lookup or fetch, so they never enter the
        // cache.
        if (item.agent in SKIPPED_PROVIDERS) {
            return ChatUsage(item, emptyList<UsageRecord>(), untracked = true)
        }
        if (assistant == null) {
            return ChatUsage(item, emptyList<UsageRecord>(), unreadable = true)
        }
        // Only messages of remote assistants are cached.
        val remote = assistant.sourceKind == RuntimeKind.REMOTE
        val key = item.runtimeId + "/" + item.session.id
        // A session that was never updated uses its creation time as the stamp. Any later update
        // makes the cached entry stale.
        val stamp = item.session.time.updated ?: item.session.time.created
        if (remote) {
            // Even a read needs the lock, because get on an access-ordered map moves the entry to
            // the end.
            val cached = synchronized(cache) { cache[key] }
            if (cached != null && cached.updatedAt == stamp) {
                return ChatUsage(item, cached.records)
            }
        }
        // If the fetch fails, the session is marked failed and any older cache entry is left as it
        // was.
        val messages = withContext(ioDispatcher, MessageFetcher(assistant, item))
            ?: return ChatUsage(item, emptyList<UsageRecord>(), unreadable = true)
        // User messages and messages without a positive creation time are dropped. A missing
        // provider id leaves the model empty, and missing token counts read as zero.
        val raw = messages
            .filter { !it.info.role.equals("user", ignoreCase = true) }
            .filter { it.info.time.created > 0L }
            .map { message ->
                val info = message.info
                val tokens = info.tokens
                val model = info.effectiveModel
                    ?.takeIf { it.providerId.isNotEmpty() }
                    ?.let { it.providerId + "/" + it.modelId }
                    .orEmpty()
                UsageRecord(
                    info.time.created,
                    model,
                    tokens?.input ?: 0L,
                    tokens?.output ?: 0L,
                    tokens?.reasoning ?: 0L,
                    tokens?.cache?.read ?: 0L,
                    tokens?.cache?.write ?: 0L,
                    info.cost,
                )
            }
            .filter { record ->
                record.input + record.output + record.reasoning + record.cacheRead + record.cacheWrite > 0L ||
                    (record.cost ?: 0.0) > 0.0
            }
        if (remote) {
            synchronized(cache) {
                cache[key] = CacheEntry(stamp, raw)
                // While there are more than 1000 entries, the first key, which is the least
                // recently used, is evicted.
                while (cache.size > 1000) {
                    cache.remove(cache.keys.first())
                }
            }
        }
        return ChatUsage(item, raw)
    }

    companion object {
        val SKIPPED_PROVIDERS: Set<ProviderKind?> = setOf(ProviderKind.CODEX, ProviderKind.ANTIGRAVITY)
    }
}
