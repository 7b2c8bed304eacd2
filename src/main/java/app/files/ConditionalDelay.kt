/*
 * When enabledFlow is true, scrolls store by the difference store.maxValue minus store.value.
 * Otherwise it returns at once.
 */
package app.files

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.MutableState

/**
 * When the flag is set, advances the store by the distance between its
 * current and its maximum value.
 */
class ConditionalDelay(
    private val store: ScrollState,
    private val enabledFlow: MutableState<Boolean>,
) {
    suspend fun run() {
        if (!enabledFlow.value) return
        // For example, 10 minus 3 gives 7. The result is negative if value exceeds maxValue.
        val remaining = store.maxValue - store.value
        store.animateScrollBy(remaining.toFloat())
    }
}
