/*
 * Serializable record of one key; only id is required, and other fields default when absent.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
internal data class LlmcodeKey(
    val id: String,
    val name: String = "",
    val mask: String = "",
    val status: String = "",
    val models: List<String> = emptyList(),
    val createdAtMs: Long = 0L,
)
