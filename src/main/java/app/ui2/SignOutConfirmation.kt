/*
 * The settings page's sign-out confirmation: shown while [asked] holds true (the settings route's
 * Sign out sets it); Sign out runs [onSignOut], and either button closes it.
 */
package app.ui2

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalvaro.andcode.R

@Composable
internal fun SignOutConfirmation(asked: MutableState<Boolean>, onSignOut: () -> Unit) {
    if (!asked.value) return
    AlertDialog(
        onDismissRequest = { asked.value = false },
        text = { Text(stringResource(R.string.settings_sign_out_confirm)) },
        confirmButton = { TextButton({ asked.value = false; onSignOut() }) { Text(stringResource(R.string.settings_sign_out)) } },
        dismissButton = { TextButton({ asked.value = false }) { Text(stringResource(R.string.settings_sign_out_cancel)) } },
    )
}
