/*
 * The chat list role of ChatEventHandler (its kind 1): lays out one
 * ListItemRow per item of a lazy list, keyed by listItemKey so each row keeps its identity as the
 * list changes.
 */
package app.runtime

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

class ChatListRows private constructor(
    private val state: Any,
    private val sink: Any?,
    private val completed: Any?,
    private val conversationRef: Any?,
    private val titleRef: Any?,
    private val sessionKey: String,
    private val messageBuffer: Any?,
    private val agentName: Any?,
) : (Any?) -> Any {
    /**
     * List role, kind 1. The same fields hold the items, the TtsScope, the callbacks and the two
     * MutableStates, and buildContent casts them back in this order.
     */
    constructor(
        items: List<*>,
        ttsScope: TtsScope,
        onItemAction: Function2<*, *, *>,
        onItemSelected: Function1<*, *>,
        onDismiss: () -> Unit,
        sessionKey: String,
        messageState: MutableState<*>,
        agentState: MutableState<*>,
    ) : this(
        state = items, sink = ttsScope,
        completed = onItemAction, conversationRef = onItemSelected, titleRef = onDismiss,
        sessionKey = sessionKey,
        messageBuffer = messageState,
        agentName = agentState,
    )

    override fun invoke(p1: Any?): Any = buildContent(p1 as LazyListScope)

    /**
     * Casts the fields back to what the kind-1 constructor stored. It emits one row per item,
     * keyed by listItemKey so each row keeps its identity as the list changes.
     */
    private fun buildContent(scope: LazyListScope): Unit {
        val items = state as List<Any?>
        val ttsScope = sink as TtsScope
        val onItemAction = completed as Function2<*, *, *>
        val onItemSelected = conversationRef as Function1<*, *>
        val onDismiss = titleRef as (() -> Unit)
        val messageState = messageBuffer as MutableState<*>
        val agentState = agentName as MutableState<*>
        scope.items(items, key = { listItemKey(it) }) { item ->
            ListItemRow(item, ttsScope, onItemAction, onItemSelected, onDismiss, sessionKey, messageState, agentState)
        }
    }
}
