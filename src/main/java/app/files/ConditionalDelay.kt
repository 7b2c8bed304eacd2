/*
 * When enabledFlow is true, passes store and the difference store.d.h() minus store.a.h() to
 * e2_2.q. Otherwise it returns at once.
 */
package app.files

import S.Y_2
import app.settings2.e2_2
import t.D0_2

/**
 * When the flag is set, advances the store by the distance between its
 * current and its maximum value.
 */
class ConditionalDelay(
    private val store: D0_2,
    private val enabledFlow: Y_2<Boolean>,
) {
    suspend fun run() {
        if (!enabledFlow.value) return
        // For example, 10 minus 3 gives 7. The result is negative if a exceeds d.
        val remaining = store.d.h() - store.a.h()
        e2_2.q(store, remaining)
    }
}
