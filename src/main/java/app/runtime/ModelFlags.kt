/*
 * The agy arguments that pick a turn's model: none for the account's default model.
 */
package app.runtime

object ModelFlags {
    fun of(providerId: String, modelId: String): List<String> =
        if (modelId.isBlank() || modelId == "default") emptyList() else listOf("--model", modelId)
}
