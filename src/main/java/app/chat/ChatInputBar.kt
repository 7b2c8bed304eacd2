/*
 * The chat's composer: attach and paste buttons, the message input field (ChatInputComposable)
 * and the send button, over a ChatInputState that the screen owns.
 */
package app.chat

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dalvaro.andcode.R

/** What the composer shows and where its input goes. */
class ChatInputState(
    val text: MutableState<TextFieldValue>,
    /** Images pasted into the field, for the screen to attach. */
    val pastedImages: MutableState<List<Uri>>,
    /** Whether sending is possible: a session is ready and the chat is not read-only. */
    val enabled: Boolean,
    val onAttach: () -> Unit,
    val onPaste: () -> Unit,
    /** Where the field's edits go; without it they become [text]'s value. */
    val onTextChange: ((TextFieldValue) -> Unit)? = null,
)

object ChatInputBar {
    @Composable
    fun Render(state: ChatInputState, onSend: () -> Unit, modifier: Modifier) {
        val canSend = state.enabled && state.text.value.text.isNotBlank()
        Row(modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = state.onAttach, modifier = Modifier.testTag("chat-attach")) {
                Icon(Icons.Filled.Add, stringResource(R.string.chat_attach_image))
            }
            IconButton(onClick = state.onPaste, modifier = Modifier.testTag("chat-paste")) {
                Icon(Icons.Filled.Edit, stringResource(R.string.chat_paste))
            }
            Box(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                if (state.text.value.text.isEmpty()) {
                    Text(
                        stringResource(R.string.chat_input_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                ChatInputComposable(
                    LocalClipboardManager.current,
                    LocalContext.current,
                    state.pastedImages,
                    state.enabled,
                    onSend,
                    state.text.value,
                ) { state.onTextChange?.invoke(it) ?: run { state.text.value = it } }()
            }
            IconButton(onClick = onSend, enabled = canSend, modifier = Modifier.testTag("chat-send")) {
                Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.chat_send))
            }
        }
    }
}
