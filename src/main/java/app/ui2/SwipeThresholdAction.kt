/*
 * Reads the first press and, unless dismissible, takes its drag (so the drawer does not follow
 * it) when that press starts outside the edge strip.
 */
package app.ui2

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

class SwipeThresholdAction(
    val threshold: Float,
    val dismissible: Boolean
) {
    // Follows the pointer only when the first touch lands outside [0, threshold] on the x-axis.
    // An extension of the gesture's scope, which only its own suspending members and extensions
    // may run in.
    suspend fun AwaitPointerEventScope.follow() {
        val down = awaitFirstDown()
        val downX = down.position.x
        if (!dismissible) {
            // With threshold 48, a press at x 60 is handed on; one at x 20 is not.
            if (!(0f <= downX && downX <= threshold)) {
                drag(down.id) { change -> change.consume() }
            }
        }
    }
}
