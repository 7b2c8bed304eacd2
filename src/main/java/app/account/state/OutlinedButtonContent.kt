/*
 * Builds a label lambda that reads state.busy each time it composes, so a label changes without
 * the lambda being rebuilt.
 */
package app.account.state

import com.dalvaro.andcode.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Label content for the account buttons; [kind] selects the button, and each label
 * switches to its other text while [AccountUiState.busy] is set.
 */
internal fun accountButtonContent(state: AccountUiState, kind: Int): @Composable RowScope.() -> Unit = {
    when (kind) {
        0 -> Text(if (state.busy) stringResource(R.string.account_signing_in) else stringResource(R.string.account_sign_in))

        // Kinds 0 and 1 share the same busy text, and every kind other than 0 or 1 goes to the
        // else branch.
        1 -> Text(if (state.busy) stringResource(R.string.account_signing_in) else stringResource(R.string.account_totp_confirm))

        else -> Text(if (state.busy) stringResource(R.string.account_syncing) else stringResource(R.string.account_sync))
    }
}
