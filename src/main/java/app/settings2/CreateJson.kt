/* A Json instance configured by [block] (DefinitionDispatcher kind 8's catalog caches). */
package app.settings2

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

fun createJson(block: JsonBuilder.() -> Unit): Json = Json(builderAction = block)
