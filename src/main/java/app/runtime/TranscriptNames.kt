/*
 * How Claude Code names its transcripts: the project directory of a path (every character other
 * than a letter or digit becomes "-", so /workspace/app is -workspace-app) and session ids
 * (UUIDs). ClaudeTranscriptLoader called these LocalBroadcast, the name of an unrelated helper that
 * sends runtime requests.
 */
package app.runtime

object TranscriptNames {
    private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    fun projectKey(path: String): String = path.replace(Regex("[^A-Za-z0-9]"), "-")

    fun isSessionId(value: String): Boolean = uuid.matches(value)
}
