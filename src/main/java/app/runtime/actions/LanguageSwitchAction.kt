/*
 * Deletes or downloads the on-device language model for the language currently selected in the
 * settings state, as chosen by kind.
 */
package app.runtime.actions

import app.language.LanguageDefaults
import app.language.ModelMissing
import app.settings2.ProviderSettingsViewModel
import app.settings2.SettingsState
import androidx.compose.runtime.State as ComposeState
import androidx.compose.runtime.State as MutableComposeState

internal class LanguageSwitchAction(
    val viewModel: ProviderSettingsViewModel,
    state: MutableComposeState<*>,
    val kind: Int,
) : () -> Any {

    /**
     * Kept as a read-only view; the language is read from it on each invoke, so the latest
     * selection is used.
     */
    val state: ComposeState<*> = state

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val language = (state.value as SettingsState).language
                val manager = viewModel.languageSource
                // Stop a running download before the model files are removed.
                val job = manager.job
                if (job != null) {
                    job.cancel()
                }
                // The job reference is cleared even when no download was running.
                manager.job = null
                val model = LanguageDefaults.keyFor(language)
                val store = manager.store
                store.fileFor(model).deleteRecursively()
                // Status becomes ModelMissing only after the files are removed.
                manager.setStatus(language, ModelMissing)
            }
            else -> {
                val language = (state.value as SettingsState).language
                // Any kind other than 0 starts a download for the current language.
                viewModel.downloadLanguageModel(language)
            }
        }
        return Unit
    }
}
