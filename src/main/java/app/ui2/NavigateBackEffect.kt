/*
 * The schedule detail's effect when its schedule is gone: leave the page.
 */
package app.ui2

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

class NavigateBackEffect(private val navHost: NavHostController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        navHost.popBackStack()
    }
}
