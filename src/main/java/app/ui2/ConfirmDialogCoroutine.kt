/*
 * Shows a message through dialogHost (after dismissing the one it shows), chosen by whether action
 * is DELETE, with a fixed label. Returns true only when the outcome is SnackbarResult.ActionPerformed.
 */
package app.ui2

import com.dalvaro.andcode.R
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun confirmDialog(
    action: WakeEvent,
    dialogHost: SnackbarHostState,
    context: Context,
): Boolean {
    dialogHost.currentSnackbarData?.dismiss()
    val resId = if (action == WakeEvent.DELETE) R.string.drawer_delete_confirm else R.string.drawer_archive_confirm
    val message = context.getString(resId)
    val actionLabel = context.getString(R.string.drawer_confirm_action)
    val result = dialogHost.showSnackbar(message, actionLabel)
    return result == SnackbarResult.ActionPerformed
}
