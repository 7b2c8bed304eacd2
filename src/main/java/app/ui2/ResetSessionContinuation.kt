/*
 * Suspending callable object whose invocation just calls flowState.b().
 */
package app.ui2

class ResetSessionContinuation(
    val flowState: P.Y1_2
) {
    suspend operator fun invoke() {
        flowState.b()
    }
}
