/*
 * The action buttons under a panel, by kind; kind 0 is the preview panel's single "open" button.
 */
package app.runtime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import app.account.state.AccountActions
import app.account.state.AccountUiState
import app.account.state.ComposableKeys
import androidx.compose.runtime.currentComposer
import app.account.state.accountButtonContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvaro.andcode.R

@Composable
fun Buttons(kind: Int, onClick: () -> Unit, modifier: Modifier?, enabled: Boolean) {
    when (kind) {
        else -> Button(onClick = onClick, enabled = enabled, modifier = (modifier ?: Modifier).fillMaxWidth().padding(8.dp)) {
            Text(stringResource(R.string.preview_open))
        }
    }
}

/**
 * The account card's buttons: sync and sign out when signed in, confirm for a TOTP challenge, cancel
 * for a pending Telegram sign-in, else sign in and Telegram sign-in (labels by accountButtonContent, the
 * fixed ones by ComposableKeys).
 */
@Composable
internal fun ActionButtons(state: AccountUiState, actions: AccountActions) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            state.signedIn -> {
                OutlinedButton(actions.onSync, enabled = !state.busy, content = accountButtonContent(state, 2))
                OutlinedButton(actions.onSignOut, enabled = !state.busy) { ComposableKeys.catalogThird.invoke(currentComposer, 0) }
            }
            state.totpChallenge != null ->
                OutlinedButton(actions.onConfirmTotp, enabled = !state.busy, content = accountButtonContent(state, 1))
            state.telegramPending ->
                OutlinedButton(actions.onCancelTelegram) { ComposableKeys.catalogFourth.invoke(currentComposer, 0) }
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(actions.onSignIn, enabled = !state.busy, content = accountButtonContent(state, 0))
                OutlinedButton(actions.onTelegramSignIn, enabled = !state.busy) { ComposableKeys.catalogFifth.invoke(currentComposer, 0) }
            }
        }
    }
}
