/*
 * Icons of the account screen that the chat's chips share.
 */
package app.accounts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.ui.graphics.vector.ImageVector

object AccountScreen {
    /** The icon of a chip whose count is too large to show. */
    fun overflowIcon(): ImageVector = Icons.Filled.MoreVert
}
