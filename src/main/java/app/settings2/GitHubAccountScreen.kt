/*
 * The GitHub settings page: signed out it offers the device-code sign-in, and while that waits it
 * shows the code to enter and the GitHub page to enter it on; signed in it shows the account, its
 * repositories and sign-out. A failed sign-in shows GitHub's answer above the button.
 */
package app.settings2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvaro.andcode.R

/**
 * Draws the GitHub settings page from the shared SettingsState and keeps no state of its own;
 * every tap goes back through one of the four callbacks. The body shows one of three views,
 * checked in a fixed order: the signed-in account when state.gitHubConnected is true, otherwise
 * the pending device code when state.gitHub.device is set, otherwise the sign-in summary and
 * button. The settings-wide error and the GitHub form's error are both drawn above that view, so
 * both can appear at once. The caller updates SettingsState after onBeginDeviceFlow or
 * onDisconnect, and the page switches views on the next recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GitHubAccountScreen(
    state: SettingsState,
    onBeginDeviceFlow: () -> Unit,
    onDisconnect: () -> Unit,
    onLink: (String) -> Unit,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_github)) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.settings_back)) } },
            )
        },
    ) { padding ->
        val form = state.gitHub
        val device = form.device
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            form.err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                state.gitHubConnected -> {
                    // While the login is still null, the title shows an ellipsis in its place.
                    Text(stringResource(R.string.github_signed_in_as, state.gitHubLogin ?: "…"), style = MaterialTheme.typography.titleMedium)
                    OutlinedButton(onDisconnect) { Text(stringResource(R.string.github_sign_out)) }
                    Text(stringResource(R.string.github_repositories), style = MaterialTheme.typography.titleSmall)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Rows are keyed by full name, so each name must be unique in the list. A
                        // private repository gets the lock icon and any other gets the share icon.
                        // The default branch, when present, is the row's subtitle.
                        items(form.repos, key = { it.fullName }) { repo ->
                            LazyHeader.item(if (repo.private) Icons.Filled.Lock else Icons.Filled.Share, repo.fullName, repo.defaultBranch) {}
                        }
                    }
                }
                device != null -> {
                    Text(stringResource(R.string.github_enter_code))
                    Text(device.userCode, style = MaterialTheme.typography.headlineMedium)
                    // The link text is the verification address itself; a tap hands that address
                    // to onLink instead of opening it here.
                    TextButton({ onLink(device.verificationUri) }) { Text(device.verificationUri) }
                    // The spinner shows only while the form reports it is checking, and the code
                    // stays visible either way.
                    if (form.isChecking) CircularProgressIndicator()
                }
                else -> {
                    Text(stringResource(R.string.github_summary))
                    Button(onBeginDeviceFlow) { Text(stringResource(R.string.github_sign_in)) }
                }
            }
        }
    }
}
