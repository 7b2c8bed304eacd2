package app.account.state

/**
 * The set of UI callbacks the account screen needs.
 */
internal data class AccountActions(
    val onEmailChange: (String) -> Unit,
    val onPasswordChange: (String) -> Unit,
    val onTotpChange: (String) -> Unit,
    val onSignIn: () -> Unit,
    val onConfirmTotp: () -> Unit,
    val onTelegramSignIn: () -> Unit,
    val onCancelTelegram: () -> Unit,
    val onSync: () -> Unit,
    val onSignOut: () -> Unit,
    val onOpenSite: () -> Unit
)
