/*
 * The icon of where a schedule runs: the device's runtime, a server, or not known.
 */
package app.schedule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.ui.graphics.vector.ImageVector
import app.runtime.RuntimeKind

object ScheduleIcons {
    fun icon(kind: RuntimeKind?): ImageVector = when (kind) {
        RuntimeKind.LOCAL -> Icons.Filled.Phone
        RuntimeKind.REMOTE -> Icons.Filled.Place
        null -> Icons.Filled.LocationOn
    }
}
