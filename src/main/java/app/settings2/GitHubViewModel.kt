/*
 * The names the setup screen (app.ui2.accountSetupScreenContent) gives the GitHub connection: the
 * settings view model that runs GitHub's device flow, and its state.
 */
package app.settings2

typealias GitHubViewModel = ProviderSettingsViewModel

typealias GitHubState = SettingsState

fun ProviderSettingsViewModel.connectGitHub() = beginGitHubDeviceFlow()

fun ProviderSettingsViewModel.disconnectGitHub() = logout()
