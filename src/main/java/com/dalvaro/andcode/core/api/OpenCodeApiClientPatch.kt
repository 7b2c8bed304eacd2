/*
 * Sends a PATCH whose body is the given JsonObject, rendered as text with the client's JSON media
 * type, on the IO dispatcher. The response is decoded as T.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Unlike get and post, queryParameters has no default here, so every caller passes a list, even an
 * empty one.
 */
internal suspend inline fun <reified T> OpenCodeApiClient.patch(
    path: String,
    queryParameters: List<Pair<String, String>>,
    body: JsonObject,
): T = withContext(Dispatchers.IO) {
    val request = requestBuilder(path, queryParameters)
        .patch(body.toString().toRequestBody(OpenCodeApiClient.JSON_MEDIA_TYPE))
        .build()
    execute(request) { responseBody ->
        json.decodeFromString(json.serializersModule.serializer<T>(), responseBody)
    }
}
