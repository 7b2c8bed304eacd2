/*
 * Collects one assistant reply for a session and turns it into a single OpenCodeMessage. Callers
 * append text to textBuffer and put parts into otherParts or pendingParts by id, so a repeated id
 * replaces the earlier part; build assembles them under one message id, made on first use.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodeMessageInfo
import com.dalvaro.andcode.core.api.OpenCodePart
import com.dalvaro.andcode.core.api.OpenCodeTime
import kotlinx.serialization.json.Json
import java.util.UUID

class MessageBuilder(val sessionId: String, val json: Json) {
    var messageId: String? = null
    var modelName: String? = null
    val textBuffer = StringBuilder()
    val otherParts = mutableMapOf<Int, OpenCodePart>()
    val pendingParts = mutableMapOf<String, OpenCodePart>()

    fun getOrCreateMessageId(): String = messageId ?: "agy-${UUID.randomUUID()}".also { messageId = it }

    /**
     * Pending parts come out as completed and keep their subagent_parts state; a part with a
     * subagent log URI passes through unchanged.
     */
    fun collectPendingParts(): List<OpenCodePart> =
        pendingParts.values.map { part ->
            if (OpenCodeParts.subagentLogUri(part) != null) {
                part
            } else {
                OpenCodeParts.copyPartWithStatus(
                    part,
                    "completed",
                    part.state?.get("subagent_parts"),
                    null,
                )
            }
        }

    fun build(): OpenCodeMessage? {
        // With no pending parts there is no message, even if text or other parts were collected.
        if (pendingParts.isEmpty()) return null
        val id = getOrCreateMessageId()
        val now = System.currentTimeMillis()
        // Blank text gives no text part; otherwise the part has id "<message id>-text" and comes
        // first in parts, ahead of otherParts and then the pending parts.
        val finalText = textBuffer.toString().takeIf { it.isNotBlank() }
        val textPart = finalText?.let {
            OpenCodePart(id = "$id-text", sessionId = sessionId, messageId = id, type = "text", text = it)
        }
        return OpenCodeMessage(
            info = OpenCodeMessageInfo(
                id = id,
                sessionId = sessionId,
                role = "assistant",
                time = OpenCodeTime(created = now, completed = now),
                providerId = "antigravity",
            ),
            parts = listOfNotNull(textPart) + otherParts.values + collectPendingParts(),
        )
    }
}
