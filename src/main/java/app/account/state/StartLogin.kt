/*
 * Starts a Telegram login, passes start.botUrl to onError, then polls its status every 2.5 seconds
 * in one replaceable job until it is confirmed, expires or fails.
 */
package app.account.state

import kotlinx.coroutines.CoroutineScope
import androidx.lifecycle.viewModelScope
import app.account.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun FormViewModel.startLogin() {
  runCatching { repository.api.telegramStart(repository.locale()) }
    .onSuccess { start ->
      stateFlow.update { it.copy(busy = false, telegramPending = true) }
      onError(start.botUrl)
      // An earlier poll is cancelled so that two loops don't update the state at once.
      job?.cancel()
      job = viewModelScope.launch {
        while (isActive) {
          delay(2_500)
          // This is checked against the wall clock before each request; once expiresAtMs has
          // passed, polling ends with an expiry error.
          if (System.currentTimeMillis() >= start.expiresAtMs) {
            stateFlow.update { it.copy(errorCode = "telegram_login_expired", telegramPending = false) }
            break
          }
          val status = runCatching {
            repository.api.telegramStatus(start.loginCode, start.nonce, repository.locale())
          }.getOrElse { error ->
            if (error is CancellationException) throw error
            val apiError = error as? ApiException
            // Rate limiting is not fatal: keep polling on the next tick.
            if (apiError?.code == "rate_limited") continue
            // Any other failure stops polling; the code falls back to network when the error is
            // not an ApiException.
            stateFlow.update {
              it.copy(
                telegramPending = false,
                errorCode = apiError?.code ?: "network",
                errorDetail = error.message?.takeIf(String::isNotBlank),
              )
            }
            break
          }
          // A status other than confirmed or expired falls through, and the loop polls again.
          when (status.status) {
            "confirmed" -> {
              // The busy flag covers the login request made with the confirmed status.
              stateFlow.update { it.copy(busy = true) }
              runCatching { repository.signInWithPayload(status) }
                .onSuccess { stateFlow.update { it.copy(busy = false, telegramPending = false) } }
                .onFailure(::handleError)
              break
            }
            "expired" -> {
              stateFlow.update { it.copy(telegramPending = false, errorCode = "telegram_login_expired") }
              break
            }
          }
        }
      }
    }
    .onFailure(::handleError)
}

/** The launch block FormViewModel starts for this step. */
internal class StartLogin(private val vm: FormViewModel) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(p1: CoroutineScope) = vm.startLogin()
}
