/*
 * A recently used entry and when it was last used, in epoch milliseconds (SortComparator kind 3
 * puts the latest first).
 */
package app.recent

interface RecentEntry {
    val lastUsed: Long
}
