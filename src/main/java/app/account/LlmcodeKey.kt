/*
 * Serializable record of one key; only id is required, and other fields default when absent.
 */
package app.account

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

@Serializable(with = LlmcodeKeySerializer::class)
data class LlmcodeKey(
    val id: String,
    val name: String = "",
    val mask: String = "",
    val status: String = "",
    val models: List<String> = emptyList(),
    val createdAtMs: Long = 0L,
) {
    companion object {
        /** Element serializers in descriptor order, read by LlmcodeKeySerializer. */
        val serializers: Array<KSerializer<*>> = arrayOf(
            String.serializer(), String.serializer(), String.serializer(), String.serializer(),
            ListSerializer(String.serializer()), Long.serializer(),
        )
    }
}
