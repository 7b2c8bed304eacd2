/*
 * Handles each output chunk from a session's process, under the session lock. It keeps the last
 * 8000 characters in the session buffer and turns them into updates of the verifying or active
 * state.
 */
package app.runtime

import kotlinx.coroutines.launch

class OutputChunkHandler(
    val session: SessionInternals,
    val generation: Long,
) : (String) -> Unit {

    override fun invoke(chunk: String) {
        synchronized(session.lock) {
            // Output from an earlier run is ignored.
            if (generation != session.generation) return@synchronized
            session.buffer.append(chunk)
            if (session.buffer.length > 8000) {
                // Example: a buffer of 8300 characters drops 300. The offset moves back 300 so it
                // still points at the same text, but it never goes below zero.
                val drop = session.buffer.length - 8000
                session.buffer.delete(0, drop)
                session.offset = (session.offset - drop).coerceAtLeast(0)
            }
            val current = session.state.value
            if (current is VerifyingState) {
                val progressMessage = session.visibleOutput()
                session.state.value = VerifyingState(progressMessage)
                // Ready text is acted on once per run, and the started flag stops a second
                // timestamp task from launching.
                if (!session.started && SessionInternals.readyPattern.containsMatchIn(progressMessage)) {
                    session.started = true
                    session.scope.launch(block = SessionTimestampTask(session, generation, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
                }
                return@synchronized
            }

            // Matches of ansiPattern are removed from the whole buffer before the URL search and
            // the tail snapshot.
            val opencodeurl = SessionInternals.ansiPattern.replace(session.buffer.toString(), "")
            if (current is IdleState || current is ActiveState) {
                val match = SessionInternals.urlPattern.find(opencodeurl, 0)
                if (match != null) {
                    val url = match.value
                    // A new state is published only for the first URL or a changed URL. Otherwise
                    // control falls through to refresh the tail of the active state.
                    if (current !is ActiveState || current.url != url) {
                        session.state.value = ActiveState(
                            url,
                            opencodeurl.takeLast(1_200)
                        )
                        return@synchronized
                    }
                }
            }
            // While the URL stays the same, only the last 1200 characters of output are refreshed.
            if (current is ActiveState) {
                session.state.value = ActiveState(
                    current.url,
                    opencodeurl.takeLast(1_200)
                )
            }
        }
    }
}
