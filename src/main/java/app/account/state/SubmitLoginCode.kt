/*
 * Answers the TOTP challenge with the typed code, then clears the challenge, input and busy.
 */
package app.account.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun FormViewModel.submitLoginCode(phone: String, uiState: AccountUiState) {
  runCatching { repository.verifyTotp(phone, uiState.totpInput) }
    .onSuccess { stateFlow.update { it.copy(totpChallenge = null, totpInput = "", busy = false) } }
    .onFailure(::handleError)
}

/** The launch block FormViewModel starts for this step. */
internal class SubmitLoginCode(private val vm: FormViewModel, private val challenge: String, private val uiState: AccountUiState) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(p1: CoroutineScope) = vm.submitLoginCode(challenge, uiState)
}
