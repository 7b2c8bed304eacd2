/*
 * Resolves the nearest OnBackPressedDispatcherOwner from three sources in order, stopping at the first hit: the
 * localActivity composition local, then a sequence seeded with the current view, then the
 * LocalContext wrapper chain; if none yields one, it returns null.
 */
package app.ui

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

internal object ActivityContextResolver {
    val localActivity = compositionLocalOf(defaultFactory = UuidSupplier.NullSecond)

    @Composable
    fun resolveActivity(): OnBackPressedDispatcherOwner? {
        var owner = localActivity.current as OnBackPressedDispatcherOwner?
        if (owner == null) {
            val view = LocalView.current
            // Walk up the view hierarchy and take the first owner found there.
            owner = generateSequence<Any>(view) { (it as View).parent as? View }
                .mapNotNull { (it as View).getTag(androidx.activity.R.id.view_tree_on_back_pressed_dispatcher_owner) }
                .firstOrNull() as OnBackPressedDispatcherOwner?
        }
        if (owner == null) {
            // Unwrap context wrappers until one of them is the owner.
            var context: Context? = LocalContext.current
            while (context is ContextWrapper && context !is OnBackPressedDispatcherOwner) {
                context = context.baseContext
            }
            // The loop stops on a ContextWrapper only when that wrapper is an owner, so this cast
            // holds; a null or non-wrapper context gives null.
            owner = if (context is ContextWrapper) context as OnBackPressedDispatcherOwner else null
        }
        return owner
    }
}
