/*
 * One bubble of the chat: a user or assistant message with its visible parts, its attachments and
 * the previews of its images. Local bubbles get a random id until the server's id replaces it.
 */
package app.chat

import android.graphics.Bitmap
import com.dalvaro.andcode.core.api.PromptAttachment
import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val isUser: Boolean,
    val parts: List<UiPart>,
    val attachments: List<PromptAttachment> = emptyList(),
    val attachmentPreviews: List<Bitmap> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null,
    val isStreaming: Boolean = false,
) {
    /** The text parts joined with no separator. */
    val text: String get() = parts.filterIsInstance<UiPart.TextPart>().joinToString("") { it.text }
}

/** A visible piece of a message. */
sealed class UiPart {
    abstract val id: String

    data class TextPart(override val id: String, val text: String) : UiPart()

    data class ErrorPart(override val id: String, val text: String) : UiPart()
}

/** A message waiting to be sent, either until the session is ready or until the run ends. */
data class QueuedMessage(
    /** The id of the bubble that shows this message. */
    val messageId: String?,
    val text: String,
    val displayText: String,
    val attachments: List<PromptAttachment>,
    val previews: List<Bitmap>,
    val sessionId: String?,
    /** The queue entry's own id, by which it is cancelled. */
    val id: String = UUID.randomUUID().toString(),
)

/** What the queue strip shows for one queued message. */
data class QueuedMessagePreview(val id: String, val displayText: String)
