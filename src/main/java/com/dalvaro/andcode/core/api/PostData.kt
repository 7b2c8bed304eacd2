/*
 * POSTs a JSON body through executeRead, then decodes the unwrapData result into the caller's type
 * T. T is reified because decodeFromJsonElement needs its serializer.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend inline fun <reified T> OpenCodeV2ApiClient.postData(
    path: String,
    query: List<Pair<String, String>>,
    body: JsonObject,
): T {
    val request = requestBuilder(path, query).post(jsonBody(body)).build()
    return executeRead(request) { raw -> json.decodeFromJsonElement<T>(unwrapData(json.parseToJsonElement(raw))) }
}
