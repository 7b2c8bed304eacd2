/*
 * The navigation options of the app's fixed navigation steps: the destination is launched single
 * top, so a step repeated while its destination shows does not stack it again. The kind says
 * which step built it. Typealiases also name it NavOptionsConfigurer and ScreenCallbacks.
 */
package app.ui2

import androidx.navigation.NavOptionsBuilder

typealias NavOptionsConfigurer = HandleEventContinuation

class HandleEventContinuation(val kind: Int) : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.launchSingleTop = true
    }
}
