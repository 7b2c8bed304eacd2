/*
 * Scrolls a list to its last item (ScopeCollector kind 3, the chat's auto-scroll): animated when
 * asked, else at once.
 */
package app.list

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToEdge(state: LazyListState, animate: Boolean) {
    val last = state.layoutInfo.totalItemsCount - 1
    if (last < 0) return
    if (animate) state.animateScrollToItem(last) else state.scrollToItem(last)
}
