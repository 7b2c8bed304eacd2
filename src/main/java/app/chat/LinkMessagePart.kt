/*
 * Chat message part that pairs the shown text with a URL.
 */
package app.chat

internal data class LinkMessagePart(
    override val text: String,
    val url: String,
) : ChatMessagePart {
    override fun toString(): String = "Link(text=$text, url=$url)"
}
