/*
 * rememberAccountState: the AccountScreenState kept in the composition of the settings page's
 * Android rows, in the form SettingsPageContent calls it (with its composer).
 */
package app.account

import androidx.compose.runtime.Composer
import app.model.AccountScreenState

object AccountScreen {
    @JvmStatic
    fun rememberAccountState(composer: Composer): AccountScreenState {
        composer.startReplaceGroup(-1581164327)
        var state = composer.rememberedValue()
        if (state === Composer.Empty) {
            state = AccountScreenState()
            composer.updateRememberedValue(state)
        }
        composer.endReplaceGroup()
        return state as AccountScreenState
    }
}
