/*
 * Resolves the nearest y_2 from three sources in order, stopping at the first hit: the
 * localActivity composition local, then a sequence seeded with the current view, then the
 * LocalContext wrapper chain; if none yields one, it returns null.
 */
package app.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import app.dispatch.y_2
import app.dispatch.z_2

internal object ActivityContextResolver {
    val localActivity = compositionLocalOf(defaultFactory = UuidSupplier.NullSecond)

    @Composable
    fun resolveActivity(): y_2? {
        var owner = localActivity.current as y_2?
        if (owner == null) {
            val view = LocalView.current
            // Walk up the view hierarchy and take the first owner found there.
            owner = generateSequence<Any?>(view, z_2.i)
                .mapNotNull(z_2.j)
                .firstOrNull() as y_2?
        }
        if (owner == null) {
            // Unwrap context wrappers until one of them is the owner.
            var context: Context? = LocalContext.current
            while (context is ContextWrapper && context !is y_2) {
                context = context.baseContext
            }
            // The loop stops on a ContextWrapper only when that wrapper is a y_2, so this cast
            // holds; a null or non-wrapper context gives null.
            owner = if (context is ContextWrapper) context as y_2 else null
        }
        return owner
    }
}
