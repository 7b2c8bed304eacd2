/*
 * Parses the base URL a connection profile names.
 */
package urls

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ConnectionUrls {
    /** The URL with a trailing slash, so relative API paths resolve under it; a bare host gets http://. */
    fun parseBaseUrl(raw: String): Result<HttpUrl> {
        val text = raw.trim().let { if ("://" in it) it else "http://$it" }
        val url = text.toHttpUrlOrNull() ?: return Result.failure(IllegalArgumentException("Invalid server URL: $raw"))
        return Result.success(if (url.encodedPath.endsWith("/")) url else url.newBuilder().addPathSegment("").build())
    }
}
