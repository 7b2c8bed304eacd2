/*
 * Runs the GitHub device-code login against the settings controller. It requests a code, shows it
 * through formState while polling for a token, verifies the account and then stores the token. On
 * success it resets the form, bumps retryCounter and calls logoutCallback. Any failure in those
 * steps puts its message into formState.
 */
package app.settings2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class GitHubTokenSaver(private val controller: ProviderSettingsViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = login()

    suspend fun login() {
        controller.runCatching {
            // The receiver is the controller, so formState inside this block is the controller's.
            val code = withContext(Dispatchers.IO) { controller.prefsWrapper.requestDeviceCode() }
            formState.value = GitHubLoginState(device = code, isChecking = true)
            val token = withContext(Dispatchers.IO) {
                controller.prefsWrapper.pollForToken(code.deviceCode, code.expiresIn, code.interval)
            }
            val verified = withContext(Dispatchers.IO) { controller.prefsWrapper.fetchAccount(token) }
            // An unverified token is never saved, because error() jumps straight to onFailure.
            if (verified == null) error("GitHub account could not be verified")
            // The token is trimmed, and a blank one is written as null, which removes the key.
            controller.prefsWrapper.tokens.preferences.edit()
                .putString("github_token", token.trim().ifEmpty { null })
                .apply()
            verified
        }.onSuccess {
            controller.formState.value = GitHubLoginState()
            controller.retryCounter.update { it + 1 }
            controller.logoutCallback?.invoke()
        }.onFailure {
            controller.formState.value = GitHubLoginState(err = it.message ?: "GitHub authorization failed")
        }
    }
}
