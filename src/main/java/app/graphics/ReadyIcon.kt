/*
 * The mark of a model that is ready to use (ModelCard).
 */
package app.graphics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.graphics.vector.ImageVector

fun readyIcon(): ImageVector = Icons.Filled.CheckCircle
