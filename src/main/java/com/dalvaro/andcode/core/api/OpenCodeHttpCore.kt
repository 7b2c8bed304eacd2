/*
 * Runs a V2 GET and keeps the status next to the parsed body, so callers can treat a status (such
 * as 404) as an answer before decoding.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okhttp3.Request

class OpenCodeHttpCore(val json: Json, private val client: OkHttpClient = OkHttpClient()) {
    class Response(val status: Int, val body: JsonElement)

    /** The body is the reply's "data" payload; an empty or non-JSON body reads as JSON null. */
    suspend fun get(request: Request): Response = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val body = runCatching { unwrapData(json.parseToJsonElement(text)) }.getOrDefault(JsonNull)
            Response(response.code, body)
        }
    }

    /** Decodes a successful reply; any other status throws OpenCodeApiException. */
    inline fun <reified T> decodeResponse(response: Response): T {
        if (response.status !in 200..299) throw OpenCodeApiException(response.status, messageForCode(response.status))
        return json.decodeFromJsonElement(json.serializersModule.serializer<T>(), response.body)
    }
}
