/*
 * The Claude Code section of the agent page: the CLI's install state (install, update, uninstall,
 * refresh), its sign-in (the sign-in page's address and the code field while `claude auth login`
 * waits, the account once signed in, sign-out) and the system-prompt presets (pick one or none,
 * save, delete). Each control runs one of the ClaudeCodeActions; the state shown is the Claude Code
 * runtime's. Opening the section refreshes it.
 */
package settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.agent.InstallState
import app.runtime.AwaitingCode
import app.runtime.ClaudeCodeProvider
import app.runtime.SignInFailed
import app.runtime.SignedIn2
import app.runtime.VerifyingState
import app.runtime.actions.ClaudeCodeActions
import com.dalvaro.andcode.R

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ClaudeCodeSection(actions: ClaudeCodeActions, runtime: ClaudeCodeProvider) {
    LaunchedEffect(runtime) { actions.refresh() }
    val install = runtime.models.collectAsState().value
    val management = runtime.host.management
    val signIn = management.signIn.collectAsState().value
    val presets = management.presets.collectAsState().value
    val selected = management.selectedPreset.collectAsState().value
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.claude_code_title))
        Text(when (install) {
            is InstallState.Installed -> stringResource(R.string.claude_code_installed, install.version)
            InstallState.Installing -> stringResource(R.string.claude_code_installing)
            else -> stringResource(R.string.claude_code_not_installed)
        })
        FlowRow {
            if (install is InstallState.Installed) {
                TextButton(actions.update) { Text(stringResource(R.string.claude_code_update)) }
                TextButton(actions.uninstall) { Text(stringResource(R.string.claude_code_uninstall)) }
            } else {
                TextButton(actions.install, enabled = install != InstallState.Installing) { Text(stringResource(R.string.claude_code_install)) }
            }
            TextButton(actions.refresh) { Text(stringResource(R.string.claude_code_refresh)) }
        }
        when (signIn) {
            is AwaitingCode -> {
                Text(stringResource(R.string.claude_code_sign_in_page, signIn.url))
                OutlinedTextField(code.value, { code.value = it }, label = { Text(stringResource(R.string.claude_code_code)) })
                FlowRow {
                    TextButton({ actions.submitSignInCode(code.value); code.value = "" }) { Text(stringResource(R.string.claude_code_submit_code)) }
                    TextButton(actions.cancelSignIn) { Text(stringResource(R.string.claude_code_cancel)) }
                }
            }
            is VerifyingState -> {
                Text(stringResource(R.string.claude_code_verifying))
                TextButton(actions.cancelSignIn) { Text(stringResource(R.string.claude_code_cancel)) }
            }
            is SignedIn2 -> {
                Text(stringResource(R.string.claude_code_signed_in, signIn.account))
                TextButton(actions.signOut) { Text(stringResource(R.string.claude_code_sign_out)) }
            }
            else -> {
                Text(if (signIn is SignInFailed) stringResource(R.string.claude_code_sign_in_failed, signIn.message) else stringResource(R.string.claude_code_signed_out))
                TextButton(actions.beginSignIn, enabled = install is InstallState.Installed) { Text(stringResource(R.string.claude_code_sign_in)) }
            }
        }
        Text(stringResource(R.string.claude_code_system_prompt))
        ListItem(
            headlineContent = { Text(stringResource(R.string.claude_code_system_prompt_none)) },
            leadingContent = { RadioButton(selected == null, onClick = actions.clearSystemPrompt) },
        )
        for ((preset, body) in presets) {
            ListItem(
                headlineContent = { Text(preset) },
                supportingContent = { Text(body, maxLines = 2) },
                leadingContent = { RadioButton(selected == preset, onClick = { actions.selectSystemPrompt(preset) }) },
                trailingContent = { TextButton({ actions.deleteSystemPromptPreset(preset) }) { Text(stringResource(R.string.claude_code_preset_delete, preset)) } },
            )
        }
        OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource(R.string.claude_code_preset_name)) })
        OutlinedTextField(text.value, { text.value = it }, label = { Text(stringResource(R.string.claude_code_preset_text)) })
        OutlinedButton({ actions.saveSystemPromptPreset(name.value.trim(), text.value); name.value = ""; text.value = "" },
            enabled = name.value.isNotBlank() && text.value.isNotBlank()) { Text(stringResource(R.string.claude_code_preset_save)) }
    }
}
