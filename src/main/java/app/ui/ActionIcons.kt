/*
 * The icons of an active and a retry action (ComposableRenderer).
 */
package app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.vector.ImageVector

object ActionIcons {
    val active: ImageVector = Icons.Filled.CheckCircle
    val retry: ImageVector = Icons.Filled.Refresh
}
