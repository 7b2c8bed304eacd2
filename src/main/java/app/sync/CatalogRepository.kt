/*
 * Serves per-session message texts to callers through loadCachedMessages, which consults a shared
 * map, reads through fetchMessages on the I/O dispatcher on a miss, and stores the filtered texts
 * back. The map is the only state shared across calls and is always touched inside synchronized
 * blocks on itself, so concurrent coroutines can read and write it. evictSession removes entries
 * by session id and can be called at any time.
 */
package app.sync

import app.runtime.AgentRuntime
import app.runtime.RuntimeKind
import com.dalvaro.andcode.core.api.OpenCodeMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the message texts of catalog sessions. Texts of REMOTE chats are held
 * in a memory map keyed by runtime and session, and reused for as long as the
 * chat's `updated` timestamp is unchanged. Other chats are always read fresh
 * and never cached.
 */
class CatalogRepository(
    private val client: () -> Any?,
    private val maxAttempts: Int = MAX_ATTEMPTS,
    private val maxEntries: Int = MAX_ENTRIES,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val matchDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    private data class CachedChat(val updated: Long, val texts: List<String>)

    /** In-memory message-text cache for REMOTE chats, keyed by "runtimeId/sessionId". */
    private val cache = LinkedHashMap<String, CachedChat>(64, 0.75f, true)

    /**
     * Messages for one session, or null when the read fails.
     */
    private suspend fun fetchMessages(
        runtime: AgentRuntime,
        sessionId: String,
    ): List<OpenCodeMessage>? {
        return try {
            runtime.messages(sessionId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Message texts for one session, served from the in-memory cache when the
     * chat's `updated` timestamp is unchanged. Chats of non-REMOTE runtimes are
     * read through and never cached.
     *
     * Returns an empty list when there is no runtime or the read fails.
     */
    suspend fun loadCachedMessages(
        sess: SessionItem,
        runtime: AgentRuntime?,
    ): List<String> {
        runtime ?: return emptyList()
        val isLocal = runtime.sourceKind != RuntimeKind.REMOTE
        val key = "${sess.runtimeId}/${sess.session.id}"
        // With updated null and created 1000, the stamp is 1000, and a cached entry is reused only
        // while that stamp is still 1000.
        val remoteStamp = sess.session.time.updated ?: sess.session.time.created
        if (!isLocal) {
            // The lookup itself counts as an access and refreshes the entry's order. A stale stamp
            // falls through to a fresh read, which overwrites the entry.
            synchronized(cache) { cache[key] }
                ?.takeIf { it.updated == remoteStamp }
                ?.let { return it.texts }
        }
        val messages =
            withContext(ioDispatcher) { fetchMessages(runtime, sess.session.id) }
                ?: return emptyList() // read failed, nothing is cached
        // Blank texts are dropped, so an empty result can also mean every message was blank.
        val texts = messages.map { it.text }.filter { it.isNotBlank() }
        if (!isLocal) {
            synchronized(cache) {
                cache[key] = CachedChat(remoteStamp, texts)
                // Evict beyond the cap, oldest-accessed first (access-ordered map).
                while (cache.size > maxEntries) cache.remove(cache.keys.first())
            }
        }
        return texts
    }

    /** Drop one session's cached message texts for every runtime. */
    fun evictSession(sessionId: String) {
        synchronized(cache) {
            val it = cache.keys.iterator()
            // Keys are runtimeId/sessionId, so a suffix match drops that session under every
            // runtime.
            while (it.hasNext()) if (it.next().endsWith("/$sessionId")) it.remove()
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 4
        private const val MAX_ENTRIES = 200

        val WHITESPACE = Regex("\\s+")
    }
}
