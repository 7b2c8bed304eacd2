/*
 * Sends an interrupt for one session as a POST through the client's shared request builder and
 * executor, and reads the outcome from the reply body.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Interrupt a v2 session. The server returns `{interrupted: bool}`; a missing or
 * non-boolean value counts as interrupted.
 */
internal suspend fun OpenCodeV2ApiClient.abortSessionCall(sessionId: String): Boolean {
    val path = "api/session/${encodePath(sessionId)}/interrupt"
    val request =
        requestBuilder(path)
            .post(jsonBody(JsonObject(emptyMap())))
            .build()
    // A reply whose top level is not a JSON object makes jsonObject throw, rather than counting as
    // interrupted.
    return execute(request) { body ->
        if (body.isBlank()) return@execute true
        val interrupted = json.parseToJsonElement(body).jsonObject["interrupted"] as? JsonPrimitive
        interrupted?.booleanOrNull ?: true
    }
}
