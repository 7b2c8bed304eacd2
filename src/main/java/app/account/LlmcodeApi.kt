/*
 * Wraps the account HTTP API over OkHttp. Each public suspend method builds a request with
 * buildPost, buildAuthorizedGet or an inline builder, all resolved through urlBuilder against one
 * base URL. It runs the request on the IO dispatcher and decodes the JSON object into a typed
 * result with the shared lenient Json. Non-2xx responses become ApiException, taking code and
 * message from the body's error and message fields, or from mapStatus when those are absent.
 * Telegram login is a start call whose cookie nonce the caller must pass back into later
 * telegramStatus polls.
 */
package app.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Клиент API аккаунта: вход (почта/пароль, 2FA, Telegram), обновление токенов,
 * профиль, ключи и список моделей.
 */
class LlmcodeApi(val client: OkHttpClient) {
    /** The llmcode.api system property (or LLMCODE_API) points it at another server. */
    private val baseUrl: String = System.getProperty("llmcode.api") ?: System.getenv("LLMCODE_API") ?: "https://api.example"
    private val userAgent: String = "LLMcode-Android/1.0"
    /**
     * Every instance uses the companion's Json, which ignores unknown keys, so extra server fields
     * do not make decoding fail.
     */
    val json: Json = jsonConfig

    companion object {
        /** Общий экземпляр Json для всех вызовов. */
        private val jsonConfig: Json = Json { ignoreUnknownKeys = true }
    }

    /** Выполняет запрос на IO-потоке и возвращает JSON-тело ответа. */
    internal suspend fun execute(request: Request): JsonObject {
        // The blocking OkHttp execute runs on Dispatchers.IO so the calling coroutine's thread is
        // not blocked, and use closes the response even when an exception is thrown.
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { httpResponse ->
                val text = httpResponse.body?.string().orEmpty()
                // An empty, unparsable or non-object body becomes an empty object, so the error
                // lookup below always has an object to read.
                val data = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                    ?: JsonObject(emptyMap())
                if (!httpResponse.isSuccessful) {
                    // Example: a 429 whose body has no error field gives code rate_limited, and
                    // the message falls back to that same code.
                    val code = optString(data, "error") ?: mapStatus(httpResponse.code)
                    throw ApiException(code, optString(data, "message") ?: code, httpResponse.code)
                }
                // Set-Cookie values are collected, but only .data leaves this method, so cookies
                // are dropped on this path.
                ResponseWithCookies(data, httpResponse.headers("Set-Cookie"))
            }
        }.data
    }

    // --- auth ----------------------------------------------------------------

    suspend fun twoFactor(
        challenge: String,
        code: String,
        locale: String?
    ): LlmcodeTokens {
        val body = buildJsonObject {
            put("challenge", challenge)
            put("code", code)
        }

        // When locale is not blank, buildPost sends it as the llmcode_locale cookie.
        val request = buildPost("/api/auth/2fa", body, locale)
        val user = execute(request)
        return json.decodeFromJsonElement<LlmcodeTokens>(user)
    }

    // --- keys ----------------------------------------------------------------

    suspend fun createKey(access: String, name: String): LlmcodeKeyList {
        val body = buildJsonObject {
            // The access token travels in the JSON body, not in an Authorization header.
            put("access", access)
            put("name", name)
        }

        val request = buildPost("/api/me/keys", body, locale = null)
        val user = execute(request)
        // The response is decoded as the whole key list, not as the single created key.
        return json.decodeFromJsonElement<LlmcodeKeyList>(user)
    }

    suspend fun listKeys(token: String?): LlmcodeKeyList {
        // A null or blank token sends the request without Authorization; a 401 would then surface
        // as code unauthorized.
        val request = buildAuthorizedGet("/api/me/keys", token)
        return json.decodeFromJsonElement<LlmcodeKeyList>(execute(request))
    }

    suspend fun fetchModels(token: String?): List<String> {
        val request = buildAuthorizedGet("/v1/models", token)
        // The request and error handling is the same as in execute, but the raw object is kept
        // because the ids are read from its data array rather than decoded into a type.
        val root = withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { httpResponse ->
                val text = httpResponse.body?.string().orEmpty()
                val data = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                    ?: JsonObject(emptyMap())
                if (!httpResponse.isSuccessful) {
                    val code = optString(data, "error") ?: mapStatus(httpResponse.code)
                    throw ApiException(code, optString(data, "message") ?: code, httpResponse.code)
                }
                data
            }
        }
        // A missing or non-array data field yields an empty list rather than an error.
        val data = root["data"] as? JsonArray ?: return emptyList()
        // Keeps the id text of object entries, trimmed, and drops blanks and duplicates in
        // first-seen order; e.g. [{id:" a "},{id:"a"},{},3] gives [a].
        return data
            .mapNotNull { ((it as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    internal fun buildPost(
        path: String,
        body: JsonObject,
        locale: String?
    ): Request {
        val builder = Request.Builder()
            .url(urlBuilder(path).build())
            .header("Accept", "application/json")
            .header("Content-Type", "application/json; charset=utf-8")
            .header("User-Agent", userAgent)
        // A null or blank locale leaves out the Cookie header entirely.
        if (!locale.isNullOrBlank()) {
            builder.header("Cookie", "llmcode_locale=" + locale)
        }
        val mediaType = "application/json; charset=utf-8".toMediaType()
        // The body is encoded with the shared Json and sent as UTF-8 JSON.
        return builder.post(json.encodeToString(JsonObject.serializer(), body).toRequestBody(mediaType)).build()
    }

    suspend fun getProfile(token: String?): LlmcodeProfilePayload {
        val request = buildAuthorizedGet("/api/me", token)
        return json.decodeFromJsonElement<LlmcodeProfilePayload>(execute(request))
    }

    suspend fun refresh(refreshToken: String, locale: String?): LlmcodeTokens {
        val body = buildJsonObject {
            put("refresh", refreshToken)
        }

        val request = buildPost("/api/auth/refresh", body, locale)
        val user = execute(request)
        return json.decodeFromJsonElement<LlmcodeTokens>(user)
    }

    suspend fun revokeKey(access: String, id: String) {
        val path = "/api/me/keys/" + id + "/revoke"
        val body = buildJsonObject {
            put("access", access)
        }

        // The response body is discarded, so success simply means no ApiException was thrown.
        execute(buildPost(path, body, locale = null))
    }

    suspend fun login(
        email: String,
        password: String,
        locale: String?
    ): LlmcodeTokens {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }

        val request = buildPost("/api/auth/login", body, locale)
        val user = execute(request)
        return json.decodeFromJsonElement<LlmcodeTokens>(user)
    }

    suspend fun telegramStart(locale: String?): LlmcodeTelegramLogin {
        val body = buildJsonObject {
            // Consent is always sent as true.
            put("consent", JsonPrimitive(true))
        }

        val request = buildPost("/api/auth/telegram/start", body, locale)
        // The logic of execute is repeated here to keep the Set-Cookie headers, which carry the
        // nonce.
        val response = withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { httpResponse ->
                val text = httpResponse.body?.string().orEmpty()
                val data = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                    ?: JsonObject(emptyMap())
                if (!httpResponse.isSuccessful) {
                    val code = optString(data, "error") ?: mapStatus(httpResponse.code)
                    throw ApiException(code, optString(data, "message") ?: code, httpResponse.code)
                }
                ResponseWithCookies(data, httpResponse.headers("Set-Cookie"))
            }
        }
        val start = json.decodeFromJsonElement<LlmcodeTelegramStart>(response.data)
        // Takes the name=value part of each Set-Cookie and keeps the value of llmcode_tg; e.g.
        // "llmcode_tg=abc; Path=/" gives abc, and when that cookie is absent the result is an
        // empty string.
        val nonce = response.cookies.asSequence()
            .map { it.substringBefore(';').trim() }
            .firstOrNull { it.startsWith("llmcode_tg=") }
            ?.substringAfter('=')
            .orEmpty()
        // A missing login code, bot URL or nonce is reported as a single rejection with status
        // 502, because the flow cannot continue without any of them.
        val stableRejection = start.loginCode.isBlank() || start.botUrl.isBlank() || nonce.isBlank()
        if (stableRejection) throw ApiException("telegram_rejected", "Сервер не выдал ссылку для входа через Telegram.", 502)
        return LlmcodeTelegramLogin(start.loginCode, start.botUrl, start.expiresAtMs, nonce)
    }

    suspend fun telegramStatus(code: String, tgCookie: String, locale: String): LlmcodeTelegramStatus {
        // HttpUrl percent-encodes code in the query string.
        val url = urlBuilder("/api/auth/telegram/status")
            .addQueryParameter("code", code)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
            .header("Cookie", "llmcode_tg=$tgCookie; llmcode_locale=$locale")
            .get()
            .build()
        return json.decodeFromJsonElement<LlmcodeTelegramStatus>(execute(request))
    }

    // --- internal ------------------------------------------------------------

    private fun urlBuilder(path: String): HttpUrl.Builder {
        // Trailing slashes on baseUrl are trimmed so that a path starting with / does not double
        // the slash.
        val url = "${baseUrl.trimEnd('/')}$path".toHttpUrlOrNull()
        // require throws IllegalArgumentException, not ApiException, when the joined string is not
        // a valid http or https URL.
        require(url != null) { "Invalid llmcode URL: $path" }
        return url.newBuilder()
    }

    private fun buildAuthorizedGet(path: String, token: String?): Request {
        val builder = Request.Builder()
            .url(urlBuilder(path).build())
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
        // A blank token is treated like null, so an empty Bearer header is never sent.
        token?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        return builder.get().build()
    }
}

/**
 * Fallback error codes for failures whose body has no error field; any other status becomes http_
 * plus the number, e.g. 500 gives http_500.
 */
internal fun mapStatus(status: Int): String =
    when (status) {
        401 -> "unauthorized"
        403 -> "forbidden"
        404 -> "not_found"
        409 -> "conflict"
        429 -> "rate_limited"
        else -> "http_$status"
    }

/**
 * Gives a primitive's content, with numbers as their text; a missing key, an object, an array or
 * JSON null gives null.
 */
internal fun optString(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
