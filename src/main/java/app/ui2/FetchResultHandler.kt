/*
 * Runs one fetch for a fixed query and routes the result either to the success callbacks or to the
 * two shared state holders for error text and loading.
 */
package app.ui2

import app.runtime.ApiResult

/**
 * Fetches the result for [query].
 *
 * On success passes the payload to [onSuccess] and calls [onComplete].
 * On failure shows the last non-blank line of the error body, or [errorFormat]
 * filled with the result code, and stops loading.
 */
class FetchResultHandler(
    private val fetcher: suspend (String) -> ApiResult,
    private val query: String,
    private val onSuccess: (Any?) -> Unit,
    private val onComplete: () -> Unit,
    private val errorFormat: String,
    private val errorMessage: S.Y_2<String?>,
    private val loading: S.Y_2<Boolean>,
) {
    suspend fun run() {

            val result = fetcher(query)
            // Only code 0 counts as success, and the loading holder is left untouched on that
            // path.
            if (result.code == 0) {
                onSuccess(result.payload)
                onComplete()
            } else {
                // For an error body of "Bad\nNot found\n\n" the message is "Not found"; an empty
                // or all-blank body with code 404 and a format of "Error %d" gives "Error 404".
                val error = result.errorBody.lineSequence()
                    .lastOrNull { line -> !line.isBlank() }
                    ?: String.format(errorFormat, *arrayOf<Any?>(result.code))
                errorMessage.value = error
                loading.value = false
            }

    }
}
