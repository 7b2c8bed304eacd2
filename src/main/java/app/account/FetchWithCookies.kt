/*
 * Executes one HTTP call and turns the JSON reply into either an ApiException or the data object
 * plus its cookies. It checks the error object first, then the success flag and HTTP status
 * together.
 */
package app.account

import com.dalvaro.andcode.core.api.await
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Request

/**
 * Runs [request] and checks the backend envelope: an `error` object,
 * a `success` flag other than `"true"` or a failed HTTP status throws
 * [ApiException]. On success returns the `data` object together with
 * the `Set-Cookie` response headers.
 */
internal class FetchWithCookies(
    private val api: LlmcodeApi,
    private val request: Request,
) {
    // Client, JSON parser, error-code mapping and field lookup come from the API instance.
    suspend fun fetch(): ResponseWithCookies = with(api) {
        val response = client.newCall(request).await()
        // use closes the response on both return and throw.
        response.use { resp ->
            val text = resp.body?.string().orEmpty()
            // An empty or non-JSON body, or a JSON array or primitive, becomes null instead of
            // throwing, so the envelope checks below produce the error.
            val root = runCatching {
                json.parseToJsonElement(text) as? JsonObject
            }.getOrNull()
            (root?.get("error") as? JsonObject)?.let { err ->
                val code =
                    optString(err, "code").orEmpty().ifEmpty {
                        // A missing or empty error code falls back to one derived from the HTTP
                        // status.
                        mapStatus(resp.code)
                    }
                val message =
                    optString(err, "message").orEmpty().ifEmpty { "HTTP ${resp.code}" }
                throw ApiException(code, message, resp.code)
            }
            // Even a 200 needs success to read exactly true, as a boolean or a string; a missing
            // flag, success false, or a 500 with success true all throw.
            if (root == null ||
                (root["success"] as? JsonPrimitive)?.contentOrNull != "true" ||
                !resp.isSuccessful
            ) {
                throw ApiException(
                    mapStatus(resp.code),
                    root?.let { optString(it, "message") }
                        ?.ifEmpty { "HTTP ${resp.code}" }
                        ?: "HTTP ${resp.code}",
                    resp.code,
                )
            }
            // A missing or non-object data field becomes an empty object instead of failing.
            val data = root["data"] as? JsonObject ?: JsonObject(emptyMap())
            // values keeps every Set-Cookie header, since one response can set several cookies.
            ResponseWithCookies(data = data, cookies = resp.headers.values("Set-Cookie"))
        }
    }
}
