package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.JsonObject

/**
 * Begin an OAuth authorize flow: posts [body] to [path] and decodes the reply
 * into a [V2OAuthAttempt].
 */
internal suspend fun OpenCodeV2ApiClient.authorizeProviderCall(
    path: String,
    query: List<Pair<String, String>>,
    body: JsonObject,
): V2OAuthAttempt = execute(
    request = requestBuilder(path, query).post(jsonBody(body)).build(),
    extractor = AuthorizeProviderCallback(this),
)
