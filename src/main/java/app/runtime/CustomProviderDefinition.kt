/*
 * Describes a user-defined provider by id, display name, base URL and model names.
 */
package app.runtime

import kotlinx.serialization.Serializable

@Serializable
data class CustomProviderDefinition(
    val id: String,
    val name: String,
    val baseUrl: String,
    val models: List<String>,
)
