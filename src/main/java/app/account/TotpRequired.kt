package app.account

// TOTP 認証アプリのコード待ち状態。
internal data class TotpRequired(val challenge: String) : AuthState
