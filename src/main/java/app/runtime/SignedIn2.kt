/*
 * Signed-in session state for one account; toString prints it under the name SignedIn.
 */
package app.runtime

/** Provider sign-in state. */
data class SignedIn2(val account: String) : SessionState2 {

    override fun toString(): String = "SignedIn(account=$account)"
}
