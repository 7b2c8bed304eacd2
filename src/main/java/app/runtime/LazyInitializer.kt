/*
 * Builds a value the first time a lazy property is read, the builder chosen by kind. Kind 16 is
 * HttpSetup's: the JSON codec for the model lists it fetches, which skips fields it does not know.
 */
package app.runtime

import kotlinx.serialization.json.Json

internal class LazyInitializer(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        else -> Json { ignoreUnknownKeys = true }
    }
}
