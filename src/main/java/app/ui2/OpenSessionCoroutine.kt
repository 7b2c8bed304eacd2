/*
 * Suspends while handing Z1_2.Open to the given Y1_2 through its a method.
 */
package app.ui2

import P.Y1_2
import P.Z1_2

internal suspend fun openSession(sessionManager: Y1_2) {
    sessionManager.a(Z1_2.Open)
}
