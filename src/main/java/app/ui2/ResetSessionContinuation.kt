/*
 * Suspending callable object whose invocation closes the drawer (DrawerState.close).
 */
package app.ui2

class ResetSessionContinuation(
    val flowState: androidx.compose.material3.DrawerState
) {
    suspend operator fun invoke() {
        flowState.close()
    }
}
