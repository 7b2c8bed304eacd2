/*
 * Answers a pending permission request on an agent runtime, within a broadcast's pending result,
 * and records the permission as approved when the answer succeeds.
 */
package app.permission

import android.content.BroadcastReceiver
import android.util.Log
import app.runtime.AgentRuntime
import app.runtime.PermissionChoice
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal suspend fun permissionAnswerJob(
  scope: CoroutineScope,
  path: String?,
  app: AndCodeApplication,
  requestId: String,
  permission: String,
  choice: PermissionChoice,
  remember: Boolean,
  result: BroadcastReceiver.PendingResult,
) {
  try {
    // runCatching also traps the 8-second timeout and the missing-runtime error, so these failures
    // are only logged.
    val outcome = runCatching {
      withTimeout(8_000L) {
        // Prefer the runtime for the given path, else fall back to the selected one.
        val runtimes = app.runtimeRegistry()
        val runtime: AgentRuntime = path?.let { runtimes.maybeRuntime(it) }
          ?: runtimes.activeRuntime.value
          ?: error("No runtime is selected")
        runtime.respondToPermission(requestId, permission, choice, remember)
      }
    }
    // The approval is recorded only when respondToPermission returned true, and tracker errors are
    // swallowed.
    if (outcome.isSuccess && outcome.getOrThrow()) {
      runCatching { app.permissionTracker().markApproved(permission) }
    }
    outcome.exceptionOrNull()?.let { Log.w("PermissionAction", "Failed to answer permission $permission", it) }
  } finally {
    // This always runs, so the pending result is finished even after a failure.
    runCatching { result.finish() }
  }
}
