/*
 * Claude Code's models: as the CLI lists them (id such as "sonnet", its display name and the full
 * model name it resolves to), the ids it always offers, and the effort levels every model takes.
 */
package app.runtime

import kotlinx.serialization.Serializable

@Serializable
data class ClaudeModel(val id: String, val name: String, val fullName: String? = null)

object ClaudeModels {
    val defaultIds: List<String> = listOf("default", "sonnet", "opus", "haiku")
    val variants: List<String> = listOf("low", "medium", "high", "xhigh", "max")
}
