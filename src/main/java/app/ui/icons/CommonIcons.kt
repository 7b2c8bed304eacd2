/*
 * Icons ComposableRenderer's kinds draw: voice, attachment, download and an inactive mark.
 */
package app.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The inactive mark is an outlined circle, the only outlined icon here; the icons in CommonIcons
 * are all filled.
 */
object ExtraIcons {
    val inactive: ImageVector = Icons.Outlined.Circle
}

/**
 * Each icon is a filled Material vector, read once when the object is first used and then shared
 * by every caller.
 */
object CommonIcons {
    val voice: ImageVector = Icons.Filled.Mic
    val attachment: ImageVector = Icons.Filled.AttachFile
    val download: ImageVector = Icons.Filled.Download
}
