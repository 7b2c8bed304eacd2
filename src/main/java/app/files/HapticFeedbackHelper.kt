/*
 * Picks a HapticFeedbackConstants value for each RefreshResult and plays it on the given view. It
 * does nothing when disabled.
 */
package app.files

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Plays haptic feedback for a refresh result (API-aware). */
class HapticFeedbackHelper(private val view: View, private val enabled: Boolean) {

    /** Performs haptic feedback appropriate to the result. */
    fun performHaptic(result: RefreshResult) {
        if (!enabled) return
        // This when expression has no else branch, so it must cover every RefreshResult. Adding a
        // new result therefore means adding a case here.
        val feedbackConstant = when (result) {
            // CONFIRM and REJECT only exist from API 30 (R), so older devices use VIRTUAL_KEY and
            // LONG_PRESS instead.
            RefreshResult.Success ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
                else HapticFeedbackConstants.VIRTUAL_KEY
            RefreshResult.Partial ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
                else HapticFeedbackConstants.LONG_PRESS
            RefreshResult.NoChange ->
                HapticFeedbackConstants.LONG_PRESS
            RefreshResult.Error ->
                HapticFeedbackConstants.CLOCK_TICK
        }
        view.performHapticFeedback(feedbackConstant)
    }
}
