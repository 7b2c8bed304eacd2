/*
 * What the chat's callbacks hand on (MultiAction kinds 5, 6, 8, 10): a text event, a chat event, a
 * queued message and a chat action by its id.
 */
package app.chat

interface TextEvent {
    val text: String
}

interface ChatEvent

interface ChatAction {
    val id: String
}

typealias QueuedItem = QueuedMessage
