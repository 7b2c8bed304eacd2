/*
 * Acts as a function object that builds a QueuedMessage from its captured values plus the view
 * model's current attachment previews and active session id, and appends it to the incoming list.
 */
package app.chat

import com.dalvaro.andcode.core.api.PromptAttachment

class ItemMapper2(
    private val useFirst: Boolean,
    private val primary: String,
    private val secondary: ChatMessage,
    private val filter: String,
    private val overrideName: String?,
    private val fallbackName: String,
    private val items: ArrayList<PromptAttachment>,
    private val viewModel: ChatSessionViewModel,
) : (List<ChatUiItem>) -> List<ChatUiItem> {

    override fun invoke(list: List<ChatUiItem>): List<ChatUiItem> {
        val providerId = if (useFirst) primary else secondary.id

        // Use override if provided, otherwise fall back
        val modelId = overrideName ?: fallbackName

        // Both values are read each time invoke runs, not when the object is built.
        val queued = viewModel.state.value.attachmentPreviews
        val path = viewModel.state.value.activeSessionId

        return list + QueuedMessage(providerId, filter, modelId, items, queued, path)
    }
}

/** The chat queue's entries (ChatSessionViewModel's _queuedMessages). */
typealias ChatUiItem = QueuedMessage
