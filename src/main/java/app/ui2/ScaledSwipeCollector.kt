/*
 * Multiplies scope.c() by fraction, e.g. 400 × 0.1 = 40, and passes a SwipeThresholdAction to
 * app.settings2.L1_2.v.
 */
package app.ui2

class ScaledSwipeCollector(
    val fraction: Float,
    val enabled: Boolean
) {
    suspend operator fun invoke(scope: x0.C_2) {
        val threshold = scope.c() * fraction
        val action = SwipeThresholdAction(threshold, enabled)
        app.settings2.L1_2.v(scope, action::invoke)
    }
}
