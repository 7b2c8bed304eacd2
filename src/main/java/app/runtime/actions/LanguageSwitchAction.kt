/*
 * Deletes or downloads the on-device language model for the language currently selected in the
 * settings state, as chosen by kind.
 */
package app.runtime.actions

import app.common.Action
import app.io.FileIo
import app.language.LanguageDefaults
import app.language.ModelMissing
import app.settings2.ProviderSettingsViewModel
import app.settings2.SettingsState
import app.ui.state.ComposeState
import app.ui.state.MutableComposeState

internal class LanguageSwitchAction(
    val viewModel: ProviderSettingsViewModel,
    state: MutableComposeState,
    val kind: Int,
) : Action {

    /**
     * Kept as a read-only view; the language is read from it on each invoke, so the latest
     * selection is used.
     */
    val state: ComposeState = state

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val language = (state.value as SettingsState).language
                val manager = viewModel.languageManager
                // Stop a running download before the model files are removed.
                val job = manager.downloadJob
                if (job != null) {
                    job.cancel(null)
                }
                // The job reference is cleared even when no download was running.
                manager.downloadJob = null
                val model = LanguageDefaults.modelFor(language)
                val store = manager.modelStore
                FileIo.delete(store.locate(model))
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
