/*
 * The workspace's Claude Code session as its jobs see it: the guest it runs commands in (file,
 * action, settings: the runtime root, the installed environment and the CLI environment, as
 * SessionRepository takes them), its sign-in state (the flow ClaudeCodeManagement shows), the
 * output of its running process (kept under lock; a new run bumps generation so that late output
 * of an earlier run is dropped), the time each session id last got ready, and what a sign-out does.
 */
package app.runtime

import android.content.Context
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

class SessionInternals(
    val file: File,
    val action: () -> ProotProfile?,
    val settings: () -> Map<String, String>,
    @JvmField val idSource: IdSource,
    val state: MutableStateFlow<SessionState2>,
    val onLogout: () -> Unit,
) {
    val lock = Any()
    var generation = 0L
    val buffer = StringBuilder()
    /** Where the current run's output starts in [buffer]. */
    var offset = 0
    /** Whether the current run's ready text has been seen. */
    var started = false
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The time (run generation) each session id got ready. */
    val timestamps = ConcurrentHashMap<String, Long>()

    /** The current run's output without terminal escapes. */
    fun visibleOutput(): String = synchronized(lock) { ansiPattern.replace(buffer.substring(offset.coerceAtMost(buffer.length)), "") }

    /** Where a session's current id comes from, read when a task runs. */
    fun interface IdSource {
        fun currentId(): String?
    }

    companion object {
        val readyPattern = Regex("(?i)login successful|logged in")
        val ansiPattern = Regex("\u001B\\[[0-?]*[ -/]*[@-~]")
        val urlPattern = Regex("https?://\\S+")

        /** Records [timestamp] for session [id]; without a current id nothing is recorded. */
        @JvmStatic
        fun updateTimestamp(owner: SessionInternals, timestamp: Long, id: String?) {
            if (id != null) owner.timestamps[id] = timestamp
        }
    }
}

/** The session's states besides ClaudeCodeManagement's sign-in states. */
sealed interface BridgeState : SessionState2 {
    /** `claude auth logout` ran. */
    data object LoggedOut : BridgeState
}

/** The application a context belongs to. */
val Context.app: AndCodeApplication get() = applicationContext as AndCodeApplication
