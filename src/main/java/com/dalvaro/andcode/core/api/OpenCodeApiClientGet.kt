/*
 * Runs a GET on the IO dispatcher and decodes the body as T. T is reified, so its serializer is
 * looked up in the client's serializers module at each call site.
 */
package com.dalvaro.andcode.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

internal suspend inline fun <reified T> OpenCodeApiClient.get(
    path: String,
    queryParameters: List<Pair<String, String>> = emptyList(),
): T = withContext(Dispatchers.IO) {
    val request = requestBuilder(path, queryParameters).get().build()
    execute(request) { body -> json.decodeFromString(json.serializersModule.serializer<T>(), body) }
}
