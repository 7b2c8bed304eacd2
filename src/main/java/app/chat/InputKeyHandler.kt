/*
 * Key handlers of the message input field. InputKeyHandler (kind 0) takes a paste shortcut
 * (Ctrl+V or the Paste key) that carries images: their content URIs go into the given state, for
 * the chat to attach, and the key is consumed; a paste of text is left to the field. KeyHandler is
 * the field's IME Send action.
 */
package app.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.ClipboardManager

internal class InputKeyHandler(
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val pastedImages: MutableState<List<Uri>>,
    private val kind: Int,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (kind != 0 || event.type != KeyEventType.KeyDown) return false
        if (!(event.isCtrlPressed && event.key == Key.V) && event.key != Key.Paste) return false
        val clip = clipboard.getClip()?.clipData ?: return false
        val images = ClipImageFilter(clip, context.contentResolver).filter()
        if (images.isEmpty()) return false
        pastedImages.value = images
        return true
    }
}

/** Sends on the IME action while sending is enabled. */
internal class KeyHandler(
    private val enabled: Boolean,
    private val onSend: () -> Unit,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        if (enabled) onSend()
    }
}
