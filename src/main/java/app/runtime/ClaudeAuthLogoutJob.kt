/*
 * Runs the logout command through a ProcessRunner built from the session internals, then sets
 * LoggedOut, calls onLogout and waits for the session to stop.
 */
package app.runtime

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * `claude auth logout` を1回実行し、状態を LoggedOut に切り替える。
 */
class ClaudeAuthLogoutJob(private val scope: VoiceSession, completion: Continuation<Unit>? = null) : suspend (CoroutineScope) -> Unit {
    // Launched as a coroutine body (ReferenceAction), which runs the job.
    override suspend fun invoke(p1: CoroutineScope) = run()


    suspend fun run() {
        val ctx = scope.context
        val s = ctx.app.sessionInternals
        ProcessRunner(s.file, s.action, s.settings, 60L)
            .run("/usr/bin/claude auth logout", timeoutSeconds = 60)
        // The command's result is not checked, so the state changes whenever run returns.
        s.state.value = BridgeState.LoggedOut
        s.onLogout()
        scope.awaitStop()
    }
}
