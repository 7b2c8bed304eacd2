/*
 * Shows a message through dialogHost, chosen by whether action is DELETE, with a fixed label.
 * Returns true only when the outcome is n5.ActionPerformed.
 */
package app.ui2

import android.content.Context
import P.e5
import P.n5

internal suspend fun confirmDialog(
    action: WakeEvent,
    dialogHost: e5,
    context: Context,
): Boolean {
    dialogHost.b.getValue()?.a()
    val resId = if (action == WakeEvent.DELETE) 2131755603 else 2131755602
    val message = context.getString(resId)
    val actionLabel = context.getString(2131755630)
    val result = dialogHost.b(message, actionLabel)
    return result == n5.ActionPerformed
}
