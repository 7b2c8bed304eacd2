/*
 * Provides one comparator for many element types, picked by the integer kind. Each branch casts
 * both arguments to its own type, so a kind that does not match the elements throws
 * ClassCastException. Branches that pass b before a sort in descending order.
 */
package app.sync

import android.service.notification.StatusBarNotification
import app.browse.NamedItem
import app.recent.RecentEntry
import com.dalvaro.andcode.core.api.OpenCodeSession
import java.io.File
import java.util.Locale

class SortComparator(private val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        // compareValues puts false before true, so swapping the arguments puts title matches
        // first.
        0 -> compareValues((b as MessageSearchHit).titleMatch, (a as MessageSearchHit).titleMatch)
        1 -> compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
        2 -> {
            val right = (b as SessionItem).session
            val left = (a as SessionItem).session
            // Newest first: a session updated at 200 sorts ahead of one with only created at 150,
            // since a missing updated falls back to created.
            compareValues(right.time.updated ?: right.time.created, left.time.updated ?: left.time.created)
        }
        3 -> compareValues((b as RecentEntry).lastUsed, (a as RecentEntry).lastUsed)
        4 -> {
            val right = b as OpenCodeSession
            val left = a as OpenCodeSession
            compareValues(right.time.updated ?: right.time.created, left.time.updated ?: left.time.created)
        }
        5 -> compareValues((b as StatusBarNotification).postTime, (a as StatusBarNotification).postTime)
        6 -> compareValues((a as File).name, (b as File).name)
        // Locale.ROOT lowercasing stops case from splitting names and keeps the order the same on
        // every device locale.
        7 -> compareValues(
            (a as NamedItem).name.lowercase(Locale.ROOT),
            (b as NamedItem).name.lowercase(Locale.ROOT),
        )
        // Ascending by start offset, so matches come out in the order they occur in the text.
        8 -> compareValues((a as MatchResult).range.first, (b as MatchResult).range.first)
        else -> {
            val right = b as OpenCodeSession
            val left = a as OpenCodeSession
            compareValues(right.time.updated ?: right.time.created, left.time.updated ?: left.time.created)
        }
    }
}
