/*
 * Adapts a two-argument composable to a Modifier-only slot, passing the modifier through with a
 * flag that is false for kinds 0 and 1 and true otherwise.
 */
package app.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class BodyWrapper(
    val content: @Composable (Modifier, Boolean) -> Unit,
    val kind: Int,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(bodyModifier: Modifier) {
        when (kind) {
            0 -> content(
                bodyModifier,
                false,
            )

            1 -> content(
                bodyModifier,
                false,
            )

            else -> content(
                bodyModifier,
                true,
            )
        }
    }
}
