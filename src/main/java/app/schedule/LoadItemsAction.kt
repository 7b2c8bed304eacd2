/*
 * Clears the item list first. Then, only when a location exists and its query differs from the
 * given one, it refills the list from CloseKt.close.
 */
package app.schedule

import androidx.compose.runtime.MutableState
import app.platform.EventData
import app.platform.ServiceHolder

internal class LoadItemsAction(
    private val location: ServiceHolder?,
    private val query: String,
    private val items: MutableState<List<EventData>>,
) {
    suspend fun invokeSuspend() {
        val target = items
        target.value = emptyList()
        val loc = location ?: return
        if (loc.query() != query) {
            val list = CloseKt.close(loc)
            target.value = list
        }
    }
}
