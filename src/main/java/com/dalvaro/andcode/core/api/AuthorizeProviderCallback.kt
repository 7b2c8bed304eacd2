/*
 * Decodes the body of an OAuth authorize reply; authorizeProviderCall passes an instance of this
 * class to execute as its extractor.
 */
package com.dalvaro.andcode.core.api

class AuthorizeProviderCallback(
    private val client: OpenCodeV2ApiClient,
) : (String) -> V2OAuthAttempt {
    /**
     * Decode the unwrapped payload into a [V2OAuthAttempt].
     */
    override fun invoke(raw: String): V2OAuthAttempt = client.json.decodeFromJsonElement(V2OAuthAttempt.serializer(), unwrapData(client.json.parseToJsonElement(raw)))
}
