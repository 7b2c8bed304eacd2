/*
 * What one line of agy's stream-json output amounts to: events to publish, finished messages and
 * parts to store, the conversation id and model it names, and whether it ends the turn.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodePart

data class EventResult(
    val events: List<OpenCodeEvent> = emptyList(),
    val messages: List<OpenCodeMessage> = emptyList(),
    val parts: List<OpenCodePart> = emptyList(),
    val conversationId: String? = null,
    val model: String? = null,
    val done: Boolean = false,
    val error: String? = null,
    val responseText: String? = null,
)
