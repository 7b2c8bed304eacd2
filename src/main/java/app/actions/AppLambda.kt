/*
 * Gathers application-level callbacks behind one function type; kind picks the branch, and p1 is
 * cast to that branch's input. The branches set up dependency injection, check an update
 * candidate's version, and query, close, stamp or forget sessions through the session manager and
 * preferences repository. The last branch looks up a string resource. Branches with no result
 * return Unit.
 */
package app.actions

import app.di.appModule
import app.di.screenModule
import app.session.stream.ChatItem
import app.sync.SessionState
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import kotlinx.coroutines.flow.update
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication

@Suppress("UNCHECKED_CAST")
class AppLambda(private val kind: Int, private val application: AndCodeApplication) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val res = Unit
        val app = application
        return when (kind) {
            0 -> {
                val koinApp = p1 as KoinApplication
                koinApp.androidContext(app)
                koinApp.modules(appModule, screenModule)
                res
            }
            1 -> {
                val candidatePath = p1 as File
                val commandRunner = app.commandRunner
                // Only the candidate's file name is used, joined to a fixed directory.
                val result = commandRunner.run("/usr/local/bin/${candidatePath.name} --version", 30L)
                // A nonzero exit throws IllegalArgumentException with the output. Otherwise the
                // first non-blank line is returned as the version, and output with only blank
                // lines throws IllegalStateException.
                require(result.exitCode == 0) { "OpenCode update candidate validation failed: ${result.output}" }
                result.output.lineSequence().firstOrNull { !it.isBlank() }
                    ?: throw IllegalStateException("OpenCode update candidate returned no version")
            }
            2 -> {
                val sessionId = p1 as String
                (app.sessionManager.selection.state.value as SessionState).ids.contains(sessionId)
            }
            3 -> {
                val sessionId = p1 as String
                app.sessionManager.closeSession(sessionId)
                // The message cache is cleared after the session is closed.
                app.messageCache.clear(sessionId)
                res
            }
            4 -> {
                val id = p1 as String
                id in (app.sessionManager.selection.state.value as SessionState).ids
            }
            5 -> {
                val items = p1 as List<ChatItem>
                val settings = app.preferencesRepository
                val ids = items.map { it.session.id }
                val now = System.currentTimeMillis()
                if (ids.isNotEmpty()) {
                    val mutableFlow = settings.stateFlow
                    // Map addition replaces any older stamp for the same id: ids a and b at time t
                    // add or overwrite a to t and b to t. The same map is saved and then published
                    // to the flow.
                    val lastUsed = mutableFlow.value.pinnedSessionLastUsed + ids.associateWith { now }
                    settings.store.saveSessionLastUsed(lastUsed)
                    mutableFlow.update { it.copy(pinnedSessionLastUsed = lastUsed) }
                }
                // Refresh runs even when the list is empty.
                app.syncScheduler.refresh()
                res
            }
            6 -> {
                val sessions = p1 as List<ChatItem>
                // A set drops duplicate ids, so each session is evicted once.
                val ids = sessions.mapTo(HashSet()) { it.session.id }
                val pool = app.sessionPool
                ids.forEach { pool.evictSession(it) }
                app.settingsRepository.setPinnedSession(ids, false)
                app.settingsRepository.forgetSessions(ids)
                res
            }
            else -> {
                val resId = p1 as Int
                this@AppLambda.application.getString(resId)
            }
        }
    }
}
