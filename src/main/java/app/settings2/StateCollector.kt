/*
 * Folds every value the shared flow emits into the holder's state, computing each new state
 * atomically from the current one through applyUpdate.
 */
package app.settings2

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.update

// A shared flow never completes, so this only ends by cancellation.
internal suspend fun <T, R> collectState(
    flow: SharedFlow<T>,
    holder: StateHolder<T, R>,
): Nothing {
    flow.collect { update ->
        holder.state.update { current -> holder.applyUpdate(current, update) }
    }
}
