/*
 * What startupCommandsCoroutine collects: the guest of the running on-device runtime (null while
 * it does not run). Each new one cancels the run of the last and starts the startup commands in
 * it, in the application's scope; the job is kept in the shared reference.
 */
package app.state

import kotlinx.coroutines.Job
import app.runtime.StartupCommands
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

typealias LocalWorkspace = app.runtime.ProotProfile

class StartupStateCollector(
    private val previousCommandJob: kotlin.jvm.internal.Ref.ObjectRef<Job?>,
    private val app: AndCodeApplication,
) : FlowCollector<LocalWorkspace?> {
    override suspend fun emit(value: LocalWorkspace?) {
        previousCommandJob.element?.cancel()
        previousCommandJob.element = value?.let { workspace ->
            val commands = StartupCommands(app.settings.prefs, app.localRuntime.installer.shellRunner)
            app.applicationScope.launch { runInterruptible(Dispatchers.IO) { commands.run(workspace) } }
        }
    }
}
