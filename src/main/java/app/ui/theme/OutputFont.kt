/*
 * The font of command output and the gap between a title and the lines under it.
 */
package app.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** The font of command output. */
val OutputFontFamily: FontFamily = FontFamily.Monospace

/** The gap between a title and the lines under it. */
val SmallSpacing = 4.dp
