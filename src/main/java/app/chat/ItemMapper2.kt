/*
 * Acts as a function object that builds a PendingChatItem from its captured values plus the view
 * model's current queue and active path, then passes it with the incoming list to z3.m_2.m0.
 */
package app.chat

class ItemMapper2(
    private val useFirst: Boolean,
    private val primary: String,
    private val secondary: ChatMessage,
    private val filter: String,
    private val overrideName: String?,
    private val fallbackName: String,
    private val items: ArrayList<ChatUiItem>,
    private val viewModel: ChatSessionViewModel,
) : (List<ChatUiItem>) -> List<ChatUiItem> {

    override fun invoke(list: List<ChatUiItem>): List<ChatUiItem> {
        val providerId = if (useFirst) primary else secondary.id

        // Use override if provided, otherwise fall back
        val modelId = overrideName ?: fallbackName

        // Both values are read each time invoke runs, not when the object is built.
        val queued = viewModel.state.value.queuedItems
        val path = viewModel.state.value.activePath

        return z3.m_2.m0(list, PendingChatItem(providerId, filter, modelId, items, queued, path))
    }
}
