/*
 * Update statistics grouped by key (addToGroup, toSortedList): the totals of a group's updates and
 * the group as listed, with the number of distinct ids in it.
 */
package app.stats

import app.runtime.Updated

/** How many updates a group holds. */
data class UpdateTotals(val updates: Int = 0) {
    operator fun plus(update: Updated): UpdateTotals = UpdateTotals(updates + 1)
}

data class UpdateGroup(val key: String, val totals: UpdateTotals, val count: Int)
