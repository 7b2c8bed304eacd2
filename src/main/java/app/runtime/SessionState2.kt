/*
 * Claude Code's sign-in state, as the Claude Code management shows it: signed out, waiting for
 * the code of the sign-in page, verifying it (VerifyingState), signed in (SignedIn2) or failed.
 */
package app.runtime

sealed interface SessionState2

data object SignedOut : SessionState2

/** `claude auth login` printed the sign-in page [url] and waits for the code that page shows. */
data class AwaitingCode(val url: String) : SessionState2

/** The sign-in ended without an account; [message] is the CLI's last line. */
data class SignInFailed(val message: String) : SessionState2
