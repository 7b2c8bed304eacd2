/*
 * Where the pull requests tracked per chat session are kept (the app's PreferenceStore implements
 * it): session id to the pull request refs seen in that session, and a value stored under a key
 * (McpScreens.persistSessionValue).
 */
package app.sync

import com.dalvaro.andcode.core.api.PullRequestRef

interface SessionStore {
    fun loadSessions(): Map<String, List<PullRequestRef>>
    fun saveSessions(sessions: Map<String, List<PullRequestRef>>)
    fun write(key: String, value: String)
}
