/*
 * Collects every element of a cursor-paged endpoint into one list. It requests page after page
 * through executeRead and appends each page's data array, continuing while a new next cursor comes
 * back.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import shared.buildRequest

suspend fun OpenCodeV2ApiClient.fetchPagedElements(path: String, query: List<Pair<String, String>>): List<JsonElement> {
    val elements = mutableListOf<JsonElement>()
    val seen = hashSetOf<String>()
    var cursor: String? = null
    var attempts = 0
    do {
        // Follow-up pages drop the ordering and pass the cursor instead.
        val request = buildRequest(path, if (cursor == null) query else query.filterNot { it.first == "order" } + ("cursor" to cursor))
        val result = executeRead(request) { parseObject(it) }
        result.arrOf("data")?.let(elements::addAll)
        // A cursor seen before ends paging.
        cursor = result.objOf("cursor")?.textOf("next")?.takeIf(seen::add)
        attempts += 1
    } while (cursor != null && attempts < 100)
    return elements
}

private fun OpenCodeV2ApiClient.parseObject(body: String): JsonObject = json.parseToJsonElement(body).jsonObject
