/*
 * Antigravity's sign-in state; SignedIn is its signed-in case.
 */
package app.runtime

sealed interface SignedInStatus
