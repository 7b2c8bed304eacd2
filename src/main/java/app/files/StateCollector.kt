/*
 * Copies each new result of store.a.h() into stateFlow. snapshotFlow emits whenever that result
 * changes, and collect never returns on its own.
 */
package app.files

import S.Y_2
import androidx.compose.runtime.snapshotFlow
import t.D0_2

/**
 * Observes the store's snapshot value and copies it into the holder on each change.
 */
class StateCollector(private val store: D0_2, private val stateFlow: Y_2<Any?>) {

    suspend fun run() {
        snapshotFlow<Any?> { store.a.h() }.collect { value -> stateFlow.value = value }
    }
}
