/*
 * Executes one HTTP call, validates the JSON reply and returns the root object whole. Unlike the
 * cookie-returning fetch, it requires no success flag.
 */
package app.account

import com.dalvaro.andcode.core.api.await
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Runs [request], parses the backend envelope, throws [ApiException]
 * on an `error` object, an unparsable body or a failed HTTP status,
 * and returns the whole response object on success.
 */
internal class FetchJsonObject(
    private val api: LlmcodeApi,
    private val request: Request,
) {
    // Client, JSON parser, error-code mapping and field lookup come from the API instance.
    suspend fun fetch(): JsonObject = with(api) {
        val response = client.newCall(request).await()
        response.use { resp ->
            val text = resp.body?.string().orEmpty()
            // Parse failures and non-object roots both throw with a status-derived code, so even a
            // 200 with a non-JSON body fails.
            val root = runCatching {
                json.parseToJsonElement(text) as? JsonObject
            }.getOrNull()
                ?: throw ApiException(
                    code = mapStatus(resp.code),
                    message = "HTTP ${resp.code}",
                    status = resp.code,
                )
            val error = root["error"] as? JsonObject
            // An error object on a 200 still throws; a failed status without an error object gets
            // a status-based code and message.
            if (error != null || !resp.isSuccessful) {
                val code =
                    error?.let { optString(it, "code") }.orEmpty().ifEmpty {
                        mapStatus(resp.code)
                    }
                val message =
                    error?.let { optString(it, "message") }.orEmpty().ifEmpty {
                        "HTTP ${resp.code}"
                    }
                throw ApiException(code, message, resp.code)
            }
            // Callers get the whole envelope and must read data and any other fields themselves.
            root
        }
    }
}
