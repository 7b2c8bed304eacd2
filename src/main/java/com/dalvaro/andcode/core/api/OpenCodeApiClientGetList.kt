/*
 * Runs the same GET flow as get, but decodes the body as a JSON array of T, so callers name only
 * the element type.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

internal suspend inline fun <reified T> OpenCodeApiClient.getList(
    path: String,
    queryParameters: List<Pair<String, String>> = emptyList(),
): List<T> = withContext(Dispatchers.IO) {
    val request = requestBuilder(path, queryParameters).get().build()
    execute(request) { body -> json.decodeFromString(json.serializersModule.serializer<List<T>>(), body) }
}
