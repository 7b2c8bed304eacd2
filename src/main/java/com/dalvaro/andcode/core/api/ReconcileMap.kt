/*
 * Fetches a string-keyed map of raw JsonElement values by passing buildRequest's request and a
 * ReconcileMapCallback to executeRead.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.JsonElement
import shared.buildRequest

suspend fun OpenCodeV2ApiClient.reconcileMap(path: String, query: List<Pair<String, String>>): Map<String, JsonElement> =
    executeRead(buildRequest(path, query), callback = ReconcileMapCallback(this))
