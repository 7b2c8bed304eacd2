/*
 * Opens the navigation drawer (DrawerState.open).
 */
package app.ui2

import androidx.compose.material3.DrawerState as Y1_2

internal suspend fun openSession(sessionManager: Y1_2) {
    sessionManager.open()
}
