/*
 * Runs the holder's primary loader once and writes the outcome into its state. On success the
 * value becomes the attachment, and on failure an error message is resolved from the error with a
 * fallback string resource.
 */
package app.settings2

import com.dalvaro.andcode.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun updateModelFetchState(
    scope: CoroutineScope,
    holder: StateHolder<String, String?>,
) {
    // A thrown exception and a returned failure are handled the same way.
    val result = scope.runCatching { holder.primaryLoader() }.getOrElse { Result.failure(it) }
    // Exactly one branch runs and each clears isLoading, so the state never stays loading after
    // this returns; success also clears any earlier error.
    result
        .onSuccess { holderValue ->
            holder.state.update { current ->
                current.copy(attachment = holderValue, isLoading = false, error = null)
            }
        }
        .onFailure { error ->
            holder.state.update { current ->
                current.copy(
                    isLoading = false,
                    error = holder.errorMessage(error, R.string.presence_provider_unavailable),
                )
            }
        }
}
