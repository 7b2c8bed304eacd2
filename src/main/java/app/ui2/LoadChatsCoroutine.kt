/*
 * Creates a loader that reads the registered runtimes when it runs, not when it is built, collects
 * their session summaries and maps each to a RuntimeSessionRef.
 */
package app.ui2

import app.sessions.collectSessionSummaries
import app.sync.RuntimeSessionRef
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.coroutineScope

fun runtimeSessionRefLoader(app: AndCodeApplication): suspend () -> List<RuntimeSessionRef> = {
    val runtimes = app.sessionStore.registry.runtimes.value
    val summaries = coroutineScope { collectSessionSummaries(runtimes) }
    summaries.map { RuntimeSessionRef(it.id, it.label, it.directory) }
}
