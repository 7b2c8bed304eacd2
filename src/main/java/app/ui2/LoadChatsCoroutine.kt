/*
 * Creates a loader that reads the registered runtimes when it runs, not when it is built, collects
 * their session summaries and maps each to a RuntimeSessionRef.
 */
package app.ui2

import app.sessions.collectSessionSummaries
import app.sync.SessionItem as RuntimeSessionRef
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.coroutineScope

fun runtimeSessionRefLoader(app: AndCodeApplication): suspend () -> List<RuntimeSessionRef> = {
    val runtimes = app.agentController.runtimes.value
    val summaries = coroutineScope { collectSessionSummaries(runtimes) }
    summaries.map { RuntimeSessionRef(it.runtimeId, it.agent, it.session) }
}
