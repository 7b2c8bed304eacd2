/*
 * Collects workspace changes for the runtime, letting a collector start startup commands and track
 * the most recent job in a shared reference. When collection ends for any reason, including
 * cancellation, that last job is cancelled.
 */
package app.actions

import com.dalvaro.andcode.AndCodeApplication

import kotlinx.coroutines.Job
import app.state.LocalWorkspace
import app.state.StartupStateCollector

import kotlinx.coroutines.flow.Flow

internal suspend fun startupCommandsCoroutine(
    workspaceForRuntime: Flow<LocalWorkspace?>,
    app: AndCodeApplication,
) {
    // This reference is shared with the collector, which stores each job in it. The `finally`
    // block can then reach whichever job was started last.
    val previousCommandJob = kotlin.jvm.internal.Ref.ObjectRef<Job?>()
    try {
        workspaceForRuntime.collect(
            StartupStateCollector(
                previousCommandJob = previousCommandJob,
                app = app
            )
        )
    } finally {
        previousCommandJob.element?.cancel()
    }
}
