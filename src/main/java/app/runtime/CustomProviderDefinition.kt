/*
 * Describes a user-defined provider by id, display name, base URL and model names.
 */
package app.runtime

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

@Serializable
data class CustomProviderDefinition(
    val id: String,
    val name: String,
    val baseUrl: String,
    val models: List<String>,
) {
    /**
     * The provider's entry in opencode.json: an OpenAI-compatible provider at baseUrl, with one
     * model entry per model id.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("npm", "@ai-sdk/openai-compatible")
        put("name", name)
        putJsonObject("options") { put("baseURL", baseUrl) }
        putJsonObject("models") { models.forEach { model -> putJsonObject(model) { put("name", model) } } }
    }
}
