/*
 * What the chat list's at-the-bottom check (MultiAction kind 7) reads of a LazyColumn's layout.
 */
package app.runtime

import androidx.compose.foundation.lazy.LazyListLayoutInfo

class ListLayoutSummary(
    val itemCount: Int,
    val lastVisibleIndex: Int?,
    val lastItemEnd: Int?,
    val viewportEnd: Int,
    val afterContentPadding: Int,
)

fun layoutInfo(info: LazyListLayoutInfo): ListLayoutSummary {
    val last = info.visibleItemsInfo.lastOrNull()
    return ListLayoutSummary(info.totalItemsCount, last?.index, last?.let { it.offset + it.size }, info.viewportEndOffset, info.afterContentPadding)
}
