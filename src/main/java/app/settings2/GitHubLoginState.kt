/*
 * The GitHub sign-in form: the device code being shown
 * while the app waits for the user on GitHub, whether it is waiting, and the last failure; and the
 * signed-in user's repositories.
 */
package app.settings2

data class GitHubLoginState(
    val device: DeviceCode? = null,
    val isChecking: Boolean = false,
    val err: String? = null,
    val repos: List<GitHubRepo> = emptyList(),
)
