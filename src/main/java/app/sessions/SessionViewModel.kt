/*
 * The sessions of every runtime, as the drawer lists them: loaded by LaunchTask through the
 * loader (runtimeSessionRefLoader), newest first. The job of the load on its way is kept so a new
 * load can replace it (ReferenceAction 0).
 */
package app.sessions

import androidx.lifecycle.ViewModel
import app.sync.SessionItem
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionViewModel(val loader: suspend () -> List<SessionItem>) : ViewModel() {
    val _sessions = MutableStateFlow<List<SessionItem>>(emptyList())
    val sessions: StateFlow<List<SessionItem>> = _sessions.asStateFlow()
    val loading = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    var job: Job? = null
}

class LaunchTask(private val vm: SessionViewModel, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.loading.value = true
        try {
            vm._sessions.value = vm.loader().sortedByDescending { it.session.time.updated ?: it.session.time.created }
            vm.error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            vm.error.value = e.message ?: e.toString()
        } finally {
            vm.loading.value = false
        }
    }
}
