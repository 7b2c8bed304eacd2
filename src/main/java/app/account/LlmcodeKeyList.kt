/*
 * Serializable key list with an optional secret; every field may be absent.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class LlmcodeKeyList(val keys: List<LlmcodeKey> = emptyList(), val secret: String? = null, val message: String = "")
