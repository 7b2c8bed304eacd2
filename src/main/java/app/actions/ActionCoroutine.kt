/*
 * Runs one of two kinds of action as a suspend call; kind picks the branch, and the three untyped
 * arguments are cast to match it. Kinds 0 and 1 give an action request, a directory and a log sink
 * to the owner as an ActionExecutor. Any other kind builds a project action from two strings and a
 * callback and runs it on the application's runner.
 */
package app.actions

import app.runtime.ActionExecutor
import app.runtime.ActionRequest
import app.runtime.ProjectActionCoroutine
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import kotlinx.coroutines.withContext

class ActionCoroutine(private val kind: Int, private val owner: Any) {
    suspend operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            // Kinds 0 and 1 run an action request the same way
            0, 1 -> {
                val request = p1 as ActionRequest
                val dir = p2 as File
                val logSink = p3 as (String) -> Unit
                (owner as ActionExecutor).execute(
                    title = request.name,
                    workingDirectory = dir,
                    command = request.command,
                    timeoutSeconds = (request.timeoutMs + 999) / 1000,
                    outputSink = logSink
                )
                // The executor's result is discarded, so this branch always returns Unit.
                return Unit
            }
            else -> {
                val project = p1 as String
                val workingDirectory = p2 as String
                val callback = p3 as (String) -> Unit
                val app = owner as AndCodeApplication
                val projectActionRunner = app.projectActionRunner
                val coroutine = ProjectActionCoroutine(projectActionRunner, project, workingDirectory, callback)
                // The coroutine runs on the runner's dispatcher, and its result goes back to the
                // caller.
                return withContext(projectActionRunner.dispatcher, coroutine)
            }
        }
    }
}
