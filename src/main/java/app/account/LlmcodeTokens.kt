/*
 * Sign-in result holding optional tokens and ids, verification and TOTP flags, a challenge and a
 * message.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable(with = TokensSerializer::class)
data class LlmcodeTokens(
    val access: String? = null,
    val refresh: String? = null,
    val userId: String? = null,
    val accountId: String? = null,
    val emailVerified: Boolean = false,
    val totpRequired: Boolean = false,
    val challenge: String? = null,
    val message: String = "",
) {
    /**
     * Six-argument form for callers that omit TOTP data; totpRequired becomes false and challenge
     * becomes null.
     */
    constructor(
        access: String?,
        refresh: String?,
        userId: String?,
        accountId: String?,
        emailVerified: Boolean,
        message: String,
    ) : this(access, refresh, userId, accountId, emailVerified, false, null, message)
}
