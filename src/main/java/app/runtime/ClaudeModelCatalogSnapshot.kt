/*
 * Serializable model list with fetch time; a missing credentials time decodes as Long.MIN_VALUE.
 */
package app.runtime

import kotlinx.serialization.Serializable

@Serializable
data class ClaudeModelCatalogSnapshot(
    val fetchedAtMillis: Long,
    val models: List<ClaudeModel>,
    val credentialsModifiedAtMillis: Long? = Long.MIN_VALUE
)
