/*
 * Issues a GET with the given query pairs and decodes the unwrapped reply as the reified type T
 * via getDataCallback.
 */
package com.dalvaro.andcode.core.api

internal suspend inline fun <reified T> OpenCodeV2ApiClient.getDataCall(
    path: String,
    query: List<Pair<String, String>>,
): T =
    execute(
        request = requestBuilder(path, query)
            .get()
            .build(),
        extractor = getDataCallback<T>(this),
    )
