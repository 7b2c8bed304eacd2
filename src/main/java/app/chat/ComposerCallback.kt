/*
 * Handles composer events by writing a value and a flag into two shared states, with kind choosing
 * how each event is handled.
 */
package app.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// [kind] selects which of the bundled callbacks runs on invoke.
class ComposerCallback(
    private val valueState: MutableState<Any?>,
    private val flagState: MutableState<Boolean?>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val s = value as TextFieldValue
                valueState.value = s
                // The flag is true only when the text begins with a slash: "/he" gives true and
                // "he/" gives false.
                flagState.value = s.text.startsWith("/")
            }
            1 -> {
                val action = value as ChatSuggestion
                // The trailing space lets typing continue after the name. For a name of "/help",
                // the text becomes "/help " with the cursor at 6.
                val name = "${action.name} "
                valueState.value = TextFieldValue(name, TextRange(name.length, name.length))
                // Picking a suggestion always sets the flag to false.
                flagState.value = false
            }
            2 -> {
                selectTarget(valueState, flagState, value as ChatTarget)
            }
            3 -> {
                selectTarget(valueState, flagState, value as ChatTarget)
            }
            else -> {
                val s = value as String
                valueState.value = s
                // A plain string sets the flag to null, not false.
                flagState.value = null
            }
        }
    }
}
