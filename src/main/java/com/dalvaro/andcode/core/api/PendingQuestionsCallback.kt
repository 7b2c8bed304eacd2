/*
 * Decodes a JSON array of pending questions into QuestionRequest values, and decoding throws when
 * the body is not an array.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.builtins.ListSerializer

internal class PendingQuestionsCallback(private val client: OpenCodeApiClient) : (String) -> List<QuestionRequest> {
    override fun invoke(body: String): List<QuestionRequest> =
        client.json.decodeFromString(ListSerializer(QuestionRequest.serializer()), body)
}
