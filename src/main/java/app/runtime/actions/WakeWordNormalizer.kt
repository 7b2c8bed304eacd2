/*
 * The route arguments of the app's navigation: a value going into a route is URL-encoded and
 * decoded again by the destination (schedule ids, the terminal's directory and command, the guest
 * browser's url); routeForUrl gives the guest browser's route for a page. Typealias RouteArgs
 * (decode); the terminal route decodes with NavRoutes.
 */
package app.runtime.actions

import android.net.Uri

typealias RouteArgs = WakeWordNormalizer

object WakeWordNormalizer {
    @JvmStatic
    fun encodeArgument(value: String): String = Uri.encode(value)

    @JvmStatic
    fun decodeArgument(value: String): String = Uri.decode(value)

    @JvmStatic
    fun decode(value: String): String = decodeArgument(value)

    /** The guest browser showing [url]; a blank url opens it empty. */
    @JvmStatic
    fun routeForUrl(url: String): String = "guest-browser?url=" + encodeArgument(url)

    /** The route a url is opened in (the guest browser's). */
    @JvmStatic
    fun normalize(url: String): String = routeForUrl(url)
}
