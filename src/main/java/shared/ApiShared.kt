/*
 * Request and body helpers shared by the V2 client's callbacks.
 */
package shared

import com.dalvaro.andcode.core.api.OpenCodeV2ApiClient
import com.dalvaro.andcode.core.api.unwrapData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.Request

/** Parses a V2 reply and returns its "data" payload. */
fun OpenCodeV2ApiClient.parseDataElement(body: String, json: Json): JsonElement = unwrapData(json.parseToJsonElement(body))

/** A GET request for a V2 path with its query. */
fun OpenCodeV2ApiClient.buildRequest(path: String, query: List<Pair<String, String>>): Request =
    requestBuilder(path, query).get().build()
