/*
 * Clears stored login state in the repository, then resets every login input, the challenge and
 * busy.
 */
package app.account.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun FormViewModel.clearLoginState() {
  runCatching { repository.logout() }
    .onSuccess {
      stateFlow.update {
        it.copy(emailInput = "", passwordInput = "", totpChallenge = null, totpInput = "", busy = false)
      }
    }
    .onFailure(::handleError)
}

/** The launch block FormViewModel starts for this step. */
internal class ClearLoginState(private val vm: FormViewModel) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(p1: CoroutineScope) = vm.clearLoginState()
}
