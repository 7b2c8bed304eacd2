/*
 * Suspends until the holder's server reports ready, through awaitReady.
 */
package app.runtime

internal class SessionWaiter(private val holder: OpenCodeServerHolder) {
    suspend fun await() {
        holder.server.awaitReady()
    }
}
