/*
 * The icon of a model (ModelCard).
 */
package app.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.ui.graphics.vector.ImageVector

fun modelIcon(): ImageVector = Icons.Filled.Memory
