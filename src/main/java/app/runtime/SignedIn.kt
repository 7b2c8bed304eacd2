/*
 * A signed-in status whose detail defaults to "Google" when none is given.
 */
package app.runtime

data class SignedIn(val detail: String = "Google") : SignedInStatus
