/*
 * Aborts the session named by the stored search match on a given runtime.
 */
package app.opencode.session

import app.runtime.AgentRuntime

internal class SessionAborter(private val sessionRef: SearchMatch) {
    suspend fun AgentRuntime.abortCurrentSession() {
        abortSession(sessionRef.sessionId)
    }
}
