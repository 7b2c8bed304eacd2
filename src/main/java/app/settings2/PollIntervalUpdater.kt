/*
 * Refreshes the holder's title and duration together in a single state update, so observers never
 * see only one of them changed.
 */
package app.settings2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun updatePollInterval(
    scope: CoroutineScope,
    holder: StateHolder<String, Long>,
) {
    // A failing loader leaves the title null instead of keeping the old one.
    val updatedTitle = scope.runCatching { holder.secondaryLoader() }.getOrNull()
    // A failing time provider gives 0 and negatives are clamped, so -5 becomes 0 and duration is
    // never negative.
    val updatedDuration = runCatching { holder.timeProvider() }.getOrDefault(0L)
        .coerceAtLeast(0L)
    holder.state.update { current ->
        current.copy(
            title = updatedTitle,
            duration = updatedDuration,
        )
    }
}
