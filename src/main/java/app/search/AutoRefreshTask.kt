/*
 * The auto-refresh loop of message search: the search runs again, with the session list read
 * anew, every AUTO_REFRESH_MILLIS until the job is cancelled.
 */
package app.search

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class AutoRefreshTask(private val vm: SearchViewModel, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            delay(SearchViewModel.AUTO_REFRESH_MILLIS)
            vm.reload(true)
        }
    }
}
