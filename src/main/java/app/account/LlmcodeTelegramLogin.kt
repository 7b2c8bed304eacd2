/*
 * Telegram login data: code, bot URL, millisecond expiry and nonce, all required.
 */
package app.account

data class LlmcodeTelegramLogin(val loginCode: String, val botUrl: String, val expiresAtMs: Long, val nonce: String)
