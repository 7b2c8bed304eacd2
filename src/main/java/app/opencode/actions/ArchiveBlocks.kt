/*
 * The archive view model's two jobs. LoadSessionsBlock reads the archived sessions of every
 * runtime; a runtime that fails adds none, and its error is shown when no runtime answered.
 * RunBatchActionBlock runs the step on each chosen session with the runtime that owns it, tells
 * onRefresh the ids, reads the archive again and shows the first error, if any.
 */
package app.opencode.actions

import app.runtime.AgentRuntime
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

@Suppress("UNCHECKED_CAST")
class LoadSessionsBlock(private val vm: SessionListViewModel, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.uiStateFlow.update { it.copy(isLoading = true) }
        val runtimes = vm.onNavigate.invoke() as List<AgentRuntime>
        val results = coroutineScope {
            runtimes.map { runtime ->
                async {
                    try {
                        Result.success(runtime.archivedSessions(null).map { SessionEntry(runtime.id, it) })
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
            }.awaitAll()
        }
        val sessions = results.flatMap { it.getOrDefault(emptyList()) }.sortedWith(SessionRecencyComparator() as Comparator<SessionEntry>)
        val error = results.takeIf { all -> all.none { it.isSuccess } }?.firstNotNullOfOrNull { it.exceptionOrNull() }?.let { vm.onError.invoke(it) as String? }
        vm.uiStateFlow.update { it.copy(sessions = sessions, isLoading = false, error = error ?: it.error) }
    }
}

@Suppress("UNCHECKED_CAST")
class RunBatchActionBlock(
    private val vm: SessionListViewModel,
    private val ids: Collection<*>,
    private val onResult: Any,
    @Suppress("UNUSED_PARAMETER") action: SessionAction,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val step = onResult as suspend (AgentRuntime, String) -> Any?
        val runtimes = (vm.onNavigate.invoke() as List<AgentRuntime>).associateBy { it.id }
        val entries = vm.uiStateFlow.value.sessions.associateBy { it.session.id }
        var error: Throwable? = null
        for (id in ids.map { it as String }) {
            val runtime = entries[id]?.let { runtimes[it.runtimeId] } ?: continue
            try {
                step(runtime, id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = error ?: e
            }
        }
        vm.onRefresh.invoke(ids)
        LoadSessionsBlock(vm, null).invoke(scope)
        vm.uiStateFlow.update { it.copy(isExtractingIcon = false, error = error?.let { e -> vm.onError.invoke(e) as String? } ?: it.error) }
    }
}
