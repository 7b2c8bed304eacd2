/*
 * Turns the server's messages into the chat's bubbles and merges a freshly loaded history with the
 * bubbles on screen.
 */
package app.messages

import app.chat.ChatMessage
import app.chat.UiPart
import com.dalvaro.andcode.core.api.OpenCodePart

/** The visible form of a part: text parts show their text; other parts are not shown. */
fun toUiPart(part: OpenCodePart, messageId: String): UiPart? {
    if (part.type != "text") return null
    val text = part.text ?: return null
    return UiPart.TextPart(part.id ?: "$messageId-text", text)
}

/**
 * The loaded history, then the bubbles on screen that it does not hold yet: replies still being
 * streamed ([streamedIds]) and user bubbles whose text is waiting in the queue ([queuedTexts]).
 * Loaded messages keep the image previews of the bubble with the same id.
 */
fun mergeMessages(
    loaded: List<ChatMessage>,
    current: List<ChatMessage>,
    streamedIds: Set<String> = emptySet(),
    queuedTexts: Set<String>,
): List<ChatMessage> {
    val currentById = current.associateBy { it.id }
    val loadedIds = loaded.mapTo(HashSet()) { it.id }
    val merged = loaded.map { message ->
        val previews = currentById[message.id]?.attachmentPreviews.orEmpty()
        if (message.attachmentPreviews.isEmpty() && previews.isNotEmpty()) message.copy(attachmentPreviews = previews) else message
    }
    val kept = current.filter { it.id !in loadedIds && (it.id in streamedIds || (it.isUser && it.text in queuedTexts)) }
    return merged + kept
}
