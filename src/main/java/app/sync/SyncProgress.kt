/*
 * The project folder the sessions are followed in: selectDirectory chooses it.
 */
package app.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SyncProgress {
    private val selected = MutableStateFlow<String?>(null)
    val directory: StateFlow<String?> = selected.asStateFlow()

    fun selectDirectory(directory: String) {
        selected.value = directory
    }
}
