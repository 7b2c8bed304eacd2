package com.dalvaro.andcode.core.api

import kotlinx.serialization.json.decodeFromJsonElement

/** Parses a response body, unwraps its payload and decodes it as [T]. */
internal inline fun <reified T> getDataCallback(
    client: OpenCodeV2ApiClient,
): (String) -> T = { body ->
    client.json.decodeFromJsonElement<T>(unwrapData(client.json.parseToJsonElement(body)))
}
