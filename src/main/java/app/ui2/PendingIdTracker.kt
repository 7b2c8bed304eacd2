/*
 * Processes wake events at most once per pending id. submit records the id in a set exposed as a
 * read-only StateFlow and launches a ProcessIdJob on the given scope, which removes the id again
 * when it finishes, fails or is cancelled.
 */
package app.ui2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PendingIdTracker(
    val scope: CoroutineScope,
    val action: suspend (String, WakeEvent) -> Boolean,
    val onRetry: suspend (String, WakeEvent) -> Unit,
    val onError: (String, WakeEvent, Throwable) -> Unit,
) {
    val _pendingIds = MutableStateFlow<Set<String>>(emptySet())
    val pendingIds: StateFlow<Set<String>> = _pendingIds.asStateFlow()

    fun submit(
        id: String,
        event: WakeEvent,
    ) {
        // An id that is already being processed is ignored
        if (_pendingIds.value.contains(id)) return
        // While an id is pending, later submits with it are dropped even if they carry a different
        // event.
        _pendingIds.update { pendingIds -> pendingIds + id }
        scope.launch { ProcessIdJob(this@PendingIdTracker, event, id).run() }
    }
}
