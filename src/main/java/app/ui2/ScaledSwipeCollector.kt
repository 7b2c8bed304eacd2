/*
 * The chat screen's pointer handler: for each gesture, multiplies the density by fraction (the
 * edge strip's width in dp, 48), e.g. 48 dp at density 2 = 96 px, and runs a SwipeThresholdAction
 * with that threshold.
 */
package app.ui2

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ScaledSwipeCollector(
    val fraction: Float,
    val enabled: Boolean
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        val threshold = density * fraction
        val action = SwipeThresholdAction(threshold, enabled)
        awaitEachGesture { with(action) { follow() } }
    }
}
