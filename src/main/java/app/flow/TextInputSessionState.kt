/*
 * A text field's connection to the IME (CollectLambda, ScopeCollector kind 0): whether the field
 * has focus and the input session that is open. A session is opened while the field is focused
 * and writable, and closed otherwise; the IME's edits go into the field's value.
 */
package app.flow

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.EditProcessor
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession

class TextInputSessionState {
    var hasFocus: Boolean = false
    var session: TextInputSession? = null

    companion object {
        /** Opens a new input session for [value], closing the one that was open. */
        fun restartInput(service: TextInputService, state: TextInputSessionState, value: TextFieldValue, imeOptions: ImeOptions, target: MutableState<TextFieldValue>) {
            endInput(state)
            val processor = EditProcessor()
            processor.reset(value, null)
            state.session = service.startInput(value, imeOptions, { target.value = processor.apply(it) }, {})
        }

        /** Closes the open input session, if any. */
        fun endInput(state: TextInputSessionState) {
            state.session?.dispose()
            state.session = null
        }
    }
}
