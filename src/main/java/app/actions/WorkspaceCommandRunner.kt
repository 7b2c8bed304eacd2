/*
 * Runs a shell command in a fixed working directory through the application's command runner and
 * returns its result.
 */
package app.actions

import com.dalvaro.andcode.AndCodeApplication

import java.io.File

import app.runtime.LocalRuntimeCommandResult
import app.runtime.SessionOpener

internal class WorkspaceCommandRunner(
    private val app: AndCodeApplication,
    private val workDir: File,
) : SessionOpener {
    override fun openSession(timeoutMs: Long, command: String): LocalRuntimeCommandResult =
        app.commandRunner.run(timeoutMs, workDir, command)
}
