/*
 * What the settings state updaters (updateModelFetchState, updatePollInterval, collectState) work
 * on: a state flow and the loaders that fill it.
 */
package app.settings2

import kotlinx.coroutines.flow.MutableStateFlow

/** A loaded title, attachment and duration, with the loading flag and error text. */
data class HolderState<T, R>(
    val title: T? = null,
    val attachment: R? = null,
    val duration: Long = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
)

interface StateHolder<T, R> {
    val state: MutableStateFlow<HolderState<T, R>>
    suspend fun primaryLoader(): Result<R>
    suspend fun secondaryLoader(): T
    fun timeProvider(): Long
    /** The text shown for [error], [fallback] (a string resource) where it has none. */
    fun errorMessage(error: Throwable, fallback: Int): String?
    fun applyUpdate(current: HolderState<T, R>, update: T): HolderState<T, R>
}
