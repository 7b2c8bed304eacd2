/*
 * Returns a client for the local runtime. It reuses the cached session while its port and password
 * still match the providers, and otherwise builds and caches a new one.
 */
package app.runtime

import com.dalvaro.andcode.data.connection.ConnectionProfile

class LocalRuntimeConnectionCoroutine(val runtime: EventSource2) {
    fun connect(): AgentRuntime {
        val port = runtime.portProvider()
        // A null port means nothing is installed, and the caller gets IllegalStateException.
        val resolvedPort = port ?: throw IllegalStateException("The local runtime is not installed")
        val password = runtime.passwordProvider()
        val cached = runtime.session
        if (cached != null && cached.port == resolvedPort && cached.password == password)
            return cached.client

        // The match is checked again under the lock, so two callers that both miss the first check
        // still create only one client.
        synchronized(runtime.lock) {
            val cached = runtime.session
            if (cached != null && cached.port == resolvedPort && cached.password == password)
                return cached.client
            val created =
                runtime.clientFactory(
                    ConnectionProfile(
                        runtime.profileId,
                        runtime.profileName,
                        "http://127.0.0.1:$resolvedPort/",
                        "opencode",
                        password,
                        true,
                    )
                )
            // Caching port and password with the client means a later change to either forces a
            // new client.
            runtime.session = RuntimeSession(resolvedPort, password, created)
            return created
        }
    }
}
