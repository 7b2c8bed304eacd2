package app.account

// ログイン済み。プロフィールを保持する。
internal data class SignedIn(val profile: LlmcodeAccountProfile) : AuthState
