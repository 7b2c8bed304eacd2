/*
 * Posts a JsonObject body on the IO dispatcher and decodes the response as T, with the serializer
 * resolved from the reified type.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> OpenCodeApiClient.post(
    path: String,
    queryParameters: List<Pair<String, String>> = emptyList(),
    body: JsonObject,
): T = withContext(Dispatchers.IO) {
    val request = requestBuilder(path, queryParameters)
        .post(body.toString().toRequestBody(OpenCodeApiClient.JSON_MEDIA_TYPE))
        .build()
    // If the response does not match T's shape, decodeFromString throws inside this handler rather
    // than returning a partial value.
    execute(request) { responseBody ->
        json.decodeFromString(json.serializersModule.serializer<T>(), responseBody)
    }
}
