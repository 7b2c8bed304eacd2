/*
 * Hosts chat composables behind one class chosen by kind: a preview column, a card that wraps that
 * column, and a message input field. The two constructors fill the same untyped fields with
 * different meanings. For kinds 0 and 1, context, state and value hold callbacks; for kind 2 they
 * hold a Context, an input state and a TextFieldValue, and content holds the change callback.
 * invoke casts the fields back according to kind, and kind 1 builds a kind-0 instance from its own
 * fields.
 */
package app.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDirection
import app.models.PreviewModel
import app.runtime.Buttons
import app.screens.InfoRow

class ChatInputComposable {
    val kind: Int
    val target: Any?
    val onSend: () -> Unit
    val context: Any?
    val state: Any?
    val enabled: Boolean
    /**
     * Holds the button callback for kinds 0 and 1, or the text currently shown in the field for
     * kind 2.
     */
    val value: Any?
    val content: Function<*>

    constructor(
        kind: Int,
        onSend: () -> Unit,
        onSendSecondary: () -> Unit,
        onTertiaryAction: () -> Unit,
        onButtonClick: () -> Unit,
        content: @Composable (Modifier) -> Unit,
        target: PreviewModel,
        enabled: Boolean
    ) {
        this.kind = kind
        this.target = target
        this.onSend = onSend
        // The secondary and tertiary callbacks are stored in context and state, and invoke later
        // casts them back to () -> Unit.
        this.context = onSendSecondary
        this.state = onTertiaryAction
        this.enabled = enabled
        this.value = onButtonClick
        this.content = content
    }

    constructor(
        target: ClipboardManager,
        context: Context,
        state: MutableState<List<Uri>>,
        enabled: Boolean,
        onSend: () -> Unit,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit
    ) {
        // This constructor always sets kind 2, so it backs only the text-field branch.
        this.kind = 2
        this.target = target
        this.context = context
        this.state = state
        this.enabled = enabled
        this.onSend = onSend
        this.value = value
        this.content = onValueChange
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                Column(modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
                    InfoRow(target as PreviewModel, true, null, onSend, context as () -> Unit, state as () -> Unit)
                    Buttons(0, value as () -> Unit, null, enabled)
                    val placeholderModifier = Modifier.weight(1f).fillMaxWidth(1.0f).clipToBounds()
                    (content as @Composable (Modifier) -> Unit)(placeholderModifier)
                }
            }
            1 -> {
                Surface(modifier = Modifier.fillMaxSize().testTag("chat-preview-card")) {
                    // Rebuilds a kind-0 instance inside the card so the preview column appears
                    // unchanged. The argument order mirrors how the first constructor stored each
                    // field.
                    ChatInputComposable(
                        0,
                        onSend,
                        context as () -> Unit,
                        state as () -> Unit,
                        value as () -> Unit,
                        content as @Composable (Modifier) -> Unit,
                        target as PreviewModel,
                        enabled
                    )()
                }
            }
            else -> {
                val taggedModifier = Modifier.fillMaxWidth(1.0f).testTag("chat-message-input")
                val keyboard = target as ClipboardManager
                val ctx = context as Context
                val inputState = state as MutableState<List<Uri>>
                // remember keeps one InputKeyHandler across recompositions and creates a new one
                // only when the keyboard, the context or the input state changes.
                val keyHandler = remember(keyboard, ctx, inputState) { InputKeyHandler(keyboard, ctx, inputState, 0) }
                val modifier = taggedModifier.onPreviewKeyEvent(keyHandler)
                val textColor = MaterialTheme.colorScheme.onSurface
                val fontSize = MaterialTheme.typography.bodyLarge.fontSize
                val lineHeight = MaterialTheme.typography.bodyLarge.lineHeight
                // TextDirection.Content takes the direction from the typed text, so right-to-left
                // input lays out correctly.
                val style = TextStyle(
                    color = textColor,
                    fontSize = fontSize,
                    textDirection = TextDirection.Content,
                    lineHeight = lineHeight
                )
                // The IME shows a Send action only while the field is enabled and falls back to
                // the default action otherwise.
                val options = KeyboardOptions(imeAction = if (enabled) ImeAction.Send else ImeAction.Default)
                // Remembered against enabled and onSend, so a new KeyHandler is made only when
                // either of them changes.
                val sendAction = remember(enabled, onSend) { KeyHandler(enabled, onSend) }
                val actions = KeyboardActions(onSend = sendAction)
                val cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
                // The caller owns the text state: the shown text comes from value and every edit
                // goes to the callback in content. The field grows from one to four lines and then
                // scrolls.
                BasicTextField(
                    value = value as TextFieldValue,
                    onValueChange = content as (TextFieldValue) -> Unit,
                    modifier = modifier,
                    textStyle = style,
                    keyboardOptions = options,
                    keyboardActions = actions,
                    maxLines = 4,
                    minLines = 1,
                    cursorBrush = cursorBrush
                )
            }
        }
    }
}
