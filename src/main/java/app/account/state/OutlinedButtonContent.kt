/*
 * Builds a label lambda that reads state.busy each time it composes, so a label changes without
 * the lambda being rebuilt.
 */
package app.account.state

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
        0 -> Text(if (state.busy) stringResource(2131755067) else stringResource(2131755065))

        // Kinds 0 and 1 share the same busy text, and every kind other than 0 or 1 goes to the
        // else branch.
        1 -> Text(if (state.busy) stringResource(2131755067) else stringResource(2131755074))

        else -> Text(if (state.busy) stringResource(2131755069) else stringResource(2131755068))
    }
}
