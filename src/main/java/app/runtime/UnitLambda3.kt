/*
 * Used where sign-in or token refresh asks for a progress listener but no progress is shown.
 */
package app.runtime

import app.runtime.ProviderKind

/** A progress callback that ignores its arguments. */
class UnitLambda3(private val kind: Int) : (Float, String, ProviderKind) -> Unit {
    override fun invoke(p1: Float, p2: String, p3: ProviderKind) = Unit
}
