/*
 * Route arguments as they come out of the back stack entry: URL-encoded, so decoded before use.
 */
package app.runtime.actions

import android.net.Uri

object NavRoutes {
    fun decodeArgument(value: String): String = Uri.decode(value)
}

/** The terminal and guest-browser routes' content (AppNavGraph's name for it): 0 terminal, 1 guest browser. */
typealias ToolRouteContent = TerminalNavGraph
