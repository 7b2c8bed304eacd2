/*
 * Ignores its argument; kind 0 returns a DisposableEffectResult that hides the toolbar on dispose,
 * and other kinds hide the toolbar and return Unit.
 */
package app.flow

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.TextToolbar

class ScopeLambda(
    val target: TextToolbar,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return when (kind) {
            0 -> object : DisposableEffectResult {
                override fun dispose() = target.hide()
            }

            else -> {
                target.hide()
                Unit
            }
        }
    }
}
