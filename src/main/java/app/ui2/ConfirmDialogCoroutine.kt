/*
 * Shows a message through dialogHost (after dismissing the one it shows), chosen by whether action
 * is DELETE, with a fixed label. Returns true only when the outcome is SnackbarResult.ActionPerformed.
 */
package app.ui2

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun confirmDialog(
    action: WakeEvent,
    dialogHost: SnackbarHostState,
    context: Context,
): Boolean {
    dialogHost.currentSnackbarData?.dismiss()
    val resId = if (action == WakeEvent.DELETE) 2131755603 else 2131755602
    val message = context.getString(resId)
    val actionLabel = context.getString(2131755630)
    val result = dialogHost.showSnackbar(message, actionLabel)
    return result == SnackbarResult.ActionPerformed
}
