/*
 * Turns the model list of the Codex app server (`model/list`: {"data": [{id, displayName, hidden,
 * isDefault, supportedReasoningEfforts}]}) into the OpenCode provider catalog the app shows: one
 * provider, "openai", with a model per entry and its reasoning efforts as variants.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeModel
import com.dalvaro.andcode.core.api.OpenCodeProvider
import com.dalvaro.andcode.core.api.ProviderCatalog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

object OpenCodeParser {
    fun string(json: JsonObject, key: String): String? = (json[key] as? JsonPrimitive)?.contentOrNull

    /** Hidden models are left out unless [includeHidden]; the default is the one marked isDefault, else the first. */
    fun parseProviders(response: JsonObject, includeHidden: Boolean): ProviderCatalog {
        val entries = (response["data"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .filter { includeHidden || (it["hidden"] as? JsonPrimitive)?.booleanOrNull != true }
        val models = LinkedHashMap<String, OpenCodeModel>()
        for (entry in entries) {
            val id = string(entry, "id") ?: continue
            val efforts = (entry["supportedReasoningEfforts"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.let { effort -> string(effort, "reasoningEffort") } }
            models[id] = OpenCodeModel(id, "openai", string(entry, "displayName") ?: id, efforts.associateWith { JsonPrimitive(it) })
        }
        val default = entries.firstOrNull { (it["isDefault"] as? JsonPrimitive)?.booleanOrNull == true }?.let { string(it, "id") }
            ?: models.keys.firstOrNull()
        return ProviderCatalog(
            listOf(OpenCodeProvider("openai", "OpenAI", models)),
            default?.let { mapOf("openai" to it) }.orEmpty(),
            listOf("openai"),
        )
    }
}
