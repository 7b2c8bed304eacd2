/*
 * Drives setup through the shared StatusReporter. Each step is announced with reset before it
 * runs, and the run ends with either complete or SetupFailed.
 */
package app.runtime

import app.chat.runCatchingCancellable
import app.provider.ProviderKind
import app.sync.ClickAction
import com.dalvaro.andcode.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Signs in or refreshes the token as needed, then opens the workspace; a failure is shown as the status. */
class WorkspaceViewModel(
    val scope: CoroutineScope,
    val reporter: StatusReporter,
    val force: Boolean,
) {
  suspend operator fun invoke() {
    // Any exception from prepare other than cancellation becomes SetupFailed, using its message or the unknown-error text
    // when the message is null.
    runCatchingCancellable { prepare() }
      .onSuccess { reporter.complete() }
      .onFailure { command -> reporter.reset(SetupFailed(command.message ?: reporter.strings.unknownError())) }
  }

  private suspend fun prepare() {
    val email = reporter.session.currentAccount()
    val session = reporter.session
    // Without an account it always signs in; with an account it refreshes the token only when
    // force is true.
    if (email == null) {
      reporter.reset(SetupStep(R.string.setup_step_sign_in))
      session.signIn(setOf(ProviderKind.CLAUDE_CODE), force, UnitLambda3(0))
    } else if (force) {
      reporter.reset(SetupStep(R.string.setup_step_token_refresh))
      // The refresh runs on the IO dispatcher, and this call suspends until it finishes.
      withContext(Dispatchers.IO, TokenRefreshBlock(session, UnitLambda3(1)))
    }
    reporter.reset(SetupStep(R.string.setup_step_workspace))
    // getOrThrow turns a failed result into an exception, which invoke then reports.
    reporter.workspace.mutate(ClickAction(20, reporter)).getOrThrow()
    // The listener is added only after the workspace step has succeeded.
    val listener = ClaudeCodeListener(reporter.session, 0)
    reporter.session.observers.add(listener)
  }
}
