/*
 * The base of the route contents in this package: the navigation graph runs a destination's content
 * as a function (scope, entry, composer, changed); each content writes only its composable
 * invoke(scope, entry), and this runs it with the destination's composer.
 */
package app.runtime.actions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.navigation.NavBackStackEntry

abstract class RouteContent : (Any?, Any?, Any?, Any?) -> Any? {
    /** The page of the destination. */
    @Composable
    abstract operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry)

    /** The page as the destination's content function (scope, entry, composer, changed), as the navigation graph runs it. */
    final override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        // The composable lambda is a ComposableLambda; a cast to a Kotlin function type would check
        // its first Function interface (arity 2) and fail.
        (render as ComposableLambda).invoke(p1 as AnimatedContentScope, p2 as NavBackStackEntry, p3 as Composer, 0)
        return Unit
    }

    private val render: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { scope, entry -> this(scope, entry) }
}
