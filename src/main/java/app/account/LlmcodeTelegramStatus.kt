/*
 * Outcome of a Telegram sign-in: a status word defaulting to expired, plus optional tokens and
 * ids, an email verification flag and a message.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable(with = TelegramStatusSerializer::class)
data class LlmcodeTelegramStatus(
    val status: String = "expired",
    val access: String? = null,
    val refresh: String? = null,
    val userId: String? = null,
    val accountId: String? = null,
    val emailVerified: Boolean = false,
    val message: String = "",
)
