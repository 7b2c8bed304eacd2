/*
 * Serializable profile fields, all optional; emailVerified defaults to false and balanceUsd is
 * kept as a string.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class LlmcodeProfilePayload(
    val email: String? = null,
    val nickname: String? = null,
    val accountId: String? = null,
    val emailVerified: Boolean = false,
    val balanceUsd: String? = null,
)
