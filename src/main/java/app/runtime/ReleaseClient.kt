/*
 * Holds the HTTP client, the release endpoint and a JSON decoder that ignores unknown keys, plus
 * the expected digest format and the archive name for each ABI.
 */
package app.runtime

import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

internal class ReleaseClient(
    val httpClient: OkHttpClient,
    val endpoint: HttpUrl,
) {
    val json = Json { ignoreUnknownKeys = true }

    init {
        // Plain HTTP is allowed only for loopback hosts; any other host throws
        // IllegalArgumentException at construction.
        require(endpoint.isHttps || endpoint.host in LOOPBACK_HOSTS) {
            "Antigravity release API must use HTTPS"
        }
    }

    companion object {
        /**
         * Matches sha256: followed by exactly 64 lowercase hex characters; uppercase hex fails.
         */
        val digestPattern = Regex("^sha256:[a-f0-9]{64}$")
        val LOOPBACK_HOSTS = setOf("127.0.0.1", "localhost", "::1")
        val ARCH_ASSETS = mapOf(
            "arm64-v8a" to "agy_cli_linux_arm64.tar.gz",
            "x86_64" to "agy_cli_linux_x64.tar.gz",
        )
    }
}
