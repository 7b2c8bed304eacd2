/*
 * A run of a message's text as the chat shows it: plain text or a link.
 */
package app.chat

internal interface ChatMessagePart {
    val text: String
}
