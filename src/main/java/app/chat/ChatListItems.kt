/*
 * Rows of the chat's lists, keyed and labelled by ItemMapper and ComposerCallback: a pending
 * question, an answer option, a keyed row, a provider's model (the model picker's favourite and
 * recent sections), a slash-command suggestion and an @-mention target of the composer.
 */
package app.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.dalvaro.andcode.core.api.OpenCodeModel
import com.dalvaro.andcode.core.api.OpenCodeProvider

/** A pending question's entry: the chat state's one kind (its request, selections, error, pressed). */
typealias QuestionEntry = com.dalvaro.andcode.feature.chat.QuestionEntry

data class OptionItem(val text: String)

data class ListItem(val key: String)

data class ProviderModel(val provider: OpenCodeProvider, val model: OpenCodeModel)

data class ChatSuggestion(val name: String)

data class ChatTarget(val name: String)

/**
 * Puts [target] in place of the "@" word being typed at the end of the composer's text, with a
 * space after it, and closes the suggestions (the flag false).
 */
@Suppress("UNCHECKED_CAST")
fun selectTarget(valueState: MutableState<Any?>, flagState: MutableState<Boolean?>, target: ChatTarget) {
    val current = valueState.value as? TextFieldValue ?: TextFieldValue("")
    val at = current.text.lastIndexOf('@')
    val text = (if (at >= 0) current.text.substring(0, at) else current.text) + "@" + target.name + " "
    valueState.value = TextFieldValue(text, TextRange(text.length))
    flagState.value = false
}
