/*
 * Account profile values, with nullable text fields, a model list and two flags.
 */
package app.account

data class LlmcodeAccountProfile(
    val email: String?,
    val nickname: String?,
    val emailVerified: Boolean,
    val balanceUsd: String?,
    val deviceKeyMask: String?,
    val models: List<String>,
    val runtimeApplied: Boolean,
)
