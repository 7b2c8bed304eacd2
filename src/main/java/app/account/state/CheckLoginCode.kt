/*
 * Signs in with email and password; the result leads either to a TOTP step or to the signed-in
 * state.
 */
package app.account.state

import kotlinx.coroutines.CoroutineScope
import app.account.SignedIn
import app.account.TotpRequired
import kotlinx.coroutines.flow.update

internal suspend fun FormViewModel.checkLoginCode(phone: String, code: String) {
  runCatching { repository.signIn(phone, code) }
    .onSuccess { state ->
      when (state) {
        is TotpRequired ->
          stateFlow.update {
            // A second factor is needed: keep the challenge and empty both code inputs.
            it.copy(
              busy = false,
              passwordInput = "",
              totpChallenge = state.challenge,
              totpInput = "",
            )
          }
        is SignedIn ->
          stateFlow.update {
            // The phone value is kept as emailInput.
            it.copy(busy = false, emailInput = phone, passwordInput = "", totpChallenge = null)
          }
      }
    }
    .onFailure(::handleError)
}

/** The launch block FormViewModel starts for this step. */
internal class CheckLoginCode(private val vm: FormViewModel, private val email: String, private val password: String) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(p1: CoroutineScope) = vm.checkLoginCode(email, password)
}
