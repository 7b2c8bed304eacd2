/*
 * Posts a JsonObject body on the IO dispatcher when the caller needs no result, so the call
 * returns Unit.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun OpenCodeApiClient.postWithoutResponse(
    path: String,
    queryParameters: List<Pair<String, String>>,
    body: JsonObject,
) {
    withContext(Dispatchers.IO) {
        val request = requestBuilder(path, queryParameters)
            .post(body.toString().toRequestBody(OpenCodeApiClient.JSON_MEDIA_TYPE))
            .build()
        // The empty handler never reads the response body, so no decoding step can fail on its
        // shape.
        execute(request) { }
    }
}
