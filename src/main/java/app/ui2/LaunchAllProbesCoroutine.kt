/*
 * Starts one async job per assistant in the given scope, archiving or deleting the session key
 * according to mode. It then awaits them all and returns the Results in the same order as checks.
 */
package app.ui2

import app.runtime.AgentRuntime as Assistant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun launchAllProbes(
    scope: CoroutineScope,
    checks: List<Assistant>,
    mode: WakeEvent,
    key: String,
): Any {
    // One result per check; a failing check yields a failed Result instead of throwing.
    return ArrayList<Deferred<Result<Boolean>>>(checks.size).also { output ->
        for (item in checks) {
            output.add(scope.async {
                try {
                    Result.success(
                        when (mode.ordinal) {
                            // For an archive, whether the session archiveSession returns is archived
                            // becomes the success value.
                            0 -> item.archiveSession(key).time.archived != null
                            1 -> {
                                // A delete counts as success(true) whenever deleteSession returns
                                // without throwing.
                                item.deleteSession(key)
                                true
                            }
                            else -> throw NoWhenBranchMatchedException()
                        }
                    )
                } catch (error: Throwable) {
                    // For example, with two checks where the second throws, the output is
                    // [success(x), failure(e)].
                    Result.failure(error)
                }
            })
        }
    }.awaitAll()
}
