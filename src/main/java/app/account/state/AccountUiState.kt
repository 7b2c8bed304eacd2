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
) {
    /** All fields at their defaults except, when bit 0 of [defaults] is clear, [signedIn]. */
    constructor(defaults: Int, signedIn: Boolean) : this(signedIn = defaults and 1 == 0 && signedIn)

    companion object {
        /** copy for the Java callers: a set bit n of [keep] keeps field n, a clear bit takes the value passed. */
        @JvmStatic
        fun copy(
            s: AccountUiState, signedIn: Boolean, email: String?, nickname: String?, emailVerified: Boolean,
            balanceUsd: String?, deviceKeyMask: String?, modelCount: Int, runtimeApplied: Boolean,
            emailInput: String?, passwordInput: String?, totpChallenge: String?, totpInput: String?,
            busy: Boolean, telegramPending: Boolean, errorCode: String?, errorDetail: String?, keep: Int,
        ): AccountUiState {
            fun k(bit: Int) = keep and (1 shl bit) != 0
            return AccountUiState(
                if (k(0)) s.signedIn else signedIn, if (k(1)) s.email else email,
                if (k(2)) s.nickname else nickname, if (k(3)) s.emailVerified else emailVerified,
                if (k(4)) s.balanceUsd else balanceUsd, if (k(5)) s.deviceKeyMask else deviceKeyMask,
                if (k(6)) s.modelCount else modelCount, if (k(7)) s.runtimeApplied else runtimeApplied,
                if (k(8)) s.emailInput else emailInput!!, if (k(9)) s.passwordInput else passwordInput!!,
                if (k(10)) s.totpChallenge else totpChallenge, if (k(11)) s.totpInput else totpInput!!,
                if (k(12)) s.busy else busy, if (k(13)) s.telegramPending else telegramPending,
                if (k(14)) s.errorCode else errorCode, if (k(15)) s.errorDetail else errorDetail,
            )
        }
    }
}
