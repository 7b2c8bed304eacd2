/*
 * Fetches api/info and returns the version it reports.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.jsonObject

internal suspend fun OpenCodeV2ApiClient.healthCall(): OpenCodeHealth {
    val request = requestBuilder("api/info").get().build()
    // The healthy flag is always true here, because a reply without a version throws instead of
    // returning false.
    return execute(request) { body ->
        val version = json.parseToJsonElement(body).jsonObject.textOf("version")
            ?: error("OpenCode V2 info response had no version")
        OpenCodeHealth(true, version)
    }
}
