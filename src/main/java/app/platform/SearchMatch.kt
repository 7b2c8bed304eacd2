/*
 * Runs an action of the encrypted-preferences recovery while holding the cache's monitor.
 */
package app.platform

import app.cache.MemoCache

class SearchMatch(private val action: () -> Any?, private val memo: MemoCache) : () -> Any? {
    override fun invoke(): Any? = synchronized(memo) { action() }
}
