/*
 * Maps each button style to a string resource and a composable label drawn inside that button's
 * RowScope, where every constant shows its resolved string as Text.
 */
package app.audio

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.andcode.R

/**
 * labelRes is protected, so the constant bodies, which are subclasses of the enum, can read it.
 */
enum class ButtonLabelContent(@param:StringRes protected val labelRes: Int) {
    TEXT_BUTTON(R.string.text_button) {
        @Composable
        override fun RowScope.Label() {
            Text(text = stringResource(labelRes))
        }
    },
    FILLED_TONAL_BUTTON(R.string.filled_tonal_button) {
        @Composable
        override fun RowScope.Label() {
            Text(text = stringResource(labelRes))
        }
    },
    BUTTON(R.string.button) {
        @Composable
        override fun RowScope.Label() {
            Text(text = stringResource(labelRes))
        }
    },
    ALT_BUTTON(R.string.alt_button) {
        @Composable
        override fun RowScope.Label() {
            Text(text = stringResource(labelRes))
        }
    };

    /**
     * Abstract, so a new constant will not compile without its own label.
     */
    @Composable
    abstract fun RowScope.Label()
}
