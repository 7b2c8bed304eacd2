/*
 * Chat message part that carries only text.
 */
package app.chat

internal data class PlainMessagePart(
    override val text: String,
) : ChatMessagePart {
    override fun toString(): String = "Plain(text=$text)"
}
