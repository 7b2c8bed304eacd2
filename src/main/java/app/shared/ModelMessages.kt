/*
 * Shared pieces of the model card (ModelCard): the icon of a failed import, and an error message
 * made fit to show: at most [maxLines] of its lines, with its markdown markers kept or dropped.
 */
package app.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString

fun importFailedIcon(): ImageVector = Icons.Filled.Warning

fun formatMessage(maxLines: Int, text: String, markdown: Boolean): AnnotatedString {
    val lines = text.trim().lines().take(maxLines).joinToString("\n")
    return AnnotatedString(if (markdown) lines else lines.replace(Regex("[*_`#]+"), ""))
}
