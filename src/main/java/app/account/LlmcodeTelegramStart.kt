/*
 * Data for starting a Telegram sign-in: login code, bot link and expiry time.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable(with = TelegramStartSerializer::class)
data class LlmcodeTelegramStart(
    val loginCode: String = "",
    val botUrl: String = "",
    val expiresAtMs: Long = 0,
)
