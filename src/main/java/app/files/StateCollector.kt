/*
 * Copies each new value of store into stateFlow. snapshotFlow emits whenever that result
 * changes, and collect never returns on its own.
 */
package app.files

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/**
 * Observes the store's snapshot value and copies it into the holder on each change.
 */
class StateCollector(private val store: ScrollState, private val stateFlow: MutableState<Any?>) {

    suspend fun run() {
        snapshotFlow<Any?> { store.value }.collect { value -> stateFlow.value = value }
    }
}
