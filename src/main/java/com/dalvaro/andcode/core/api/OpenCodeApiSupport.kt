/*
 * Small pieces the OpenCode clients share: the "data" envelope, JSON field readers, the empty
 * request body, messages for HTTP codes, the form registry, the project clock and query pairs.
 */
package com.dalvaro.andcode.core.api

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** The "data" field of a V2 reply, or the element itself when it has none. */
fun unwrapData(element: JsonElement): JsonElement = (element as? JsonObject)?.get("data") ?: element

fun JsonObject.textOf(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

fun JsonObject.arrOf(key: String): JsonArray? = get(key) as? JsonArray

fun JsonObject.objOf(key: String): JsonObject? = get(key) as? JsonObject

val EMPTY_JSON_BODY: RequestBody = "{}".toRequestBody("application/json; charset=utf-8".toMediaType())

fun messageForCode(code: Int): String = when (code) {
    400 -> "The server rejected the request (HTTP 400)"
    401, 403 -> "The server refused the credentials (HTTP $code)"
    404 -> "Not found on the server (HTTP 404)"
    409 -> "The request conflicts with the server's state (HTTP 409)"
    in 500..599 -> "The server failed (HTTP $code)"
    else -> "Request failed (HTTP $code)"
}

/** V2 forms by id, remembered from events and listings until they are answered. */
class OpenCodeV2FormRegistry {
    private val forms = ConcurrentHashMap<String, V2Form>()

    fun get(id: String): V2Form? = forms[id]

    fun remember(form: V2Form) {
        forms[form.id] = form
    }

    fun forget(id: String) {
        forms.remove(id)
    }
}

/** The project's wall clock. */
object SystemClock {
    fun wallTimeEpochMillis(): Long = System.currentTimeMillis()
}

/** A query pair, for example `"limit" query 20`. */
infix fun String.query(value: Any): Pair<String, String> = this to value.toString()
