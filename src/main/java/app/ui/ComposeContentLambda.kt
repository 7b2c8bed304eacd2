/*
 * A composable lambda that passes its stored arguments and the composer to S_2.b. It ignores the
 * incoming int and sets the lowest bit of changed, so 4 becomes 5.
 */
package app.ui

import androidx.compose.runtime.Composer
import app.chat.ui.S_2

internal class ComposeContentLambda(
    private val changed: Int,
    private val flags: Int,
    private val content: () -> Unit,
    private val force: Boolean,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, ignoredFlags: Int) {
        S_2.b(
            changed or 1,
            flags,
            content,
            composer,
            force,
        )
    }
}
