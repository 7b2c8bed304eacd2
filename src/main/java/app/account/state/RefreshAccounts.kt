/*
 * Refreshes account status and clears busy; failures reach handleError only when reportErrors is
 * set, otherwise busy is just cleared.
 */
package app.account.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun FormViewModel.refreshAccounts(reportErrors: Boolean) {
  val result = runCatching { repository.refreshStatus(false) }
  result
    .onSuccess {
      stateFlow.update { state -> state.copy(busy = false) }
    }
    .onFailure {
      // Rethrown so that cancellation propagates instead of being handled as an error.
      if (it is CancellationException) throw it
      if (reportErrors) {
        handleError(it)
      } else {
        stateFlow.update { state -> state.copy(busy = false) }
      }
    }
}

/** The launch block FormViewModel starts for this step. */
internal class RefreshAccounts(private val vm: FormViewModel, private val reportErrors: Boolean) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(p1: CoroutineScope) = vm.refreshAccounts(reportErrors)
}
