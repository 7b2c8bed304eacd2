/*
 * Theme values the line-index gutter (IndexedItemContent) reads: the index colour, and the font its
 * digits are set in (the monospace family output is shown in).
 */
package app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

object ColorHolder {
    val textStyle: FontFamily get() = app.ui.theme.OutputFontFamily
}

object ColorDefaults {
    val indexColor: Color
        @Composable get() = MaterialTheme.colorScheme.outline
}
