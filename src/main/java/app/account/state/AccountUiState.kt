/*
 * Immutable state for the account screen; updates make new instances through copy, as
 * AccountStateUpdate does for the input fields.
 */
package app.account.state

/**
 * The defaults describe a signed-out screen with empty inputs, no TOTP challenge and no error,
 * while emailVerified and runtimeApplied start as true.
 */
internal data class AccountUiState(
    val signedIn: Boolean = false,
    val email: String? = null,
    val nickname: String? = null,
    val emailVerified: Boolean = true,
    val balanceUsd: String? = null,
    val deviceKeyMask: String? = null,
    val modelCount: Int = 0,
    val runtimeApplied: Boolean = true,
    val emailInput: String = "",
    val passwordInput: String = "",
    // Non-null while a TOTP code is required.
    val totpChallenge: String? = null,
    val totpInput: String = "",
    val busy: Boolean = false,
    val telegramPending: Boolean = false,
    // null when there's no error to show.
    val errorCode: String? = null,
    val errorDetail: String? = null,
)
