/*
 * The icon of a chip that shows a count of more items ("+3").
 */
package app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.ui.graphics.vector.ImageVector

fun countIcon(): ImageVector = Icons.Filled.Add
