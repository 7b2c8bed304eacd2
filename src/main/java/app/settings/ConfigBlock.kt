/*
 * A Json builder block chosen by kind, as app.chat.ConfigLambda's are: kind 28 (the catalog
 * caches of DefinitionDispatcher kind 8) reads cached entries ignoring keys it does not know.
 */
package app.settings

import kotlinx.serialization.json.JsonBuilder

class ConfigBlock(val kind: Int) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        if (kind == 28) builder.ignoreUnknownKeys = true
    }
}
