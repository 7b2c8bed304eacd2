/*
 * Holds a value that is built only when first needed, and a shared cache policy that forbids
 * storing responses.
 */
package app.runtime

import okhttp3.CacheControl
import okhttp3.OkHttpClient

class HttpSetup(
    client: OkHttpClient = OkHttpClient(),
) {
    private val cached = lazy(LazyInitializer(16))

    companion object {
        private val NO_STORE: CacheControl = CacheControl.Builder().noStore().noCache().build()
    }
}
