/*
 * Reads the first press and, unless dismissible, hands its pointer on only when that press starts
 * outside the strip.
 */
package app.ui2

class SwipeThresholdAction(
    val threshold: Float,
    val dismissible: Boolean
) {
    // Follows the pointer only when the first touch lands outside [0, threshold] on the x-axis.
    suspend operator fun invoke(scope: x0.A_2) {
        val down = v.j1_2.c(scope)
        val downX = k0.c_2.e(down.c)
        val defaultDistance = SwipeDefaults.distance
        if (!dismissible) {
            // With threshold 48, a press at x 60 is handed on; one at x 20 is not.
            if (!(0f <= downX && downX <= threshold)) {
                v.J_2.b(scope, down.a, X3.v_2(27))
            }
        }
    }
}
