/*
 * Opens the navigation drawer (DrawerState.open).
 */
package app.ui2

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
