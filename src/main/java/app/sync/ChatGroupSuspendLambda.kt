/*
 * Orders search hits for display and breaks ties by each session's position in the given list.
 */
package app.sync

// Title matches first, then more message matches, then the sessions' original order.
fun bucketize(
    groups: List<MessageSearchHit>,
    tendrils: List<SessionItem>,
): List<MessageSearchHit> {
    // Source and id together form the key, so equal ids from different sources stay distinct; a
    // duplicate key keeps the later index.
    val orderOf = tendrils.withIndex().associate { (index, h) ->
        "${h.runtimeId}/${h.session.id}" to index
    }
    // A hit whose session is not in the list gets a null position, which thenBy sorts ahead of
    // every index.
    return groups.sortedWith(
        compareByDescending<MessageSearchHit> { it.titleMatch }
            .thenByDescending { it.messageMatches }
            .thenBy { orderOf["${it.ref.runtimeId}/${it.ref.session.id}"] }
    )
}
