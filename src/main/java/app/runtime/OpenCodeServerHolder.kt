/*
 * Holds an OpenCode server that becomes ready some time after it starts (SessionWaiter waits for it).
 */
package app.runtime

interface OpenCodeServerHolder {
    val server: Server

    fun interface Server {
        /** Suspends until the server is ready. */
        suspend fun awaitReady()
    }
}
