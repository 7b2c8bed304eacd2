/*
 * Serializable session holding access and refresh tokens, with access expiry in milliseconds;
 * emailVerified defaults to true here.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class LlmcodeSession(
    val access: String,
    val refresh: String,
    val accessExpiresAtMs: Long,
    val email: String? = null,
    val nickname: String? = null,
    val accountId: String? = null,
    val emailVerified: Boolean = true,
    val keyId: String? = null,
)
