/*
 * Outcome of an email/password sign-in: signed in with a profile, or waiting for a TOTP code.
 */
package app.account

sealed interface AuthState
