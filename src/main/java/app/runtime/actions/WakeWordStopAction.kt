/*
 * Handles wake word actions for the current language. Kind 0 disables the wake word, stops its
 * service and deletes the language model. Kind 1 turns the setting off if the wake word is no
 * longer available. The two public constructors take the same arguments in a different order, and
 * that order alone selects the kind.
 */
package app.runtime.actions

import android.content.Context
import android.content.Intent

import com.dalvaro.andcode.feature.wakeword.WakeWordService

import app.language.LanguageDefaults
import app.language.ModelMissing
import app.settings2.ProviderSettingsViewModel
import app.settings2.SettingsState
import androidx.compose.runtime.State as ComposeState
import androidx.compose.runtime.State as MutableComposeState

internal class WakeWordStopAction private constructor(
    val kind: Int,
    val context: Context,
    val viewModel: ProviderSettingsViewModel,
    val state: ComposeState<*>,
) : () -> Any {

    constructor(context: Context, viewModel: ProviderSettingsViewModel, state: MutableComposeState<*>) :
        this(1, context, viewModel, state)

    constructor(viewModel: ProviderSettingsViewModel, context: Context, state: MutableComposeState<*>) :
        this(0, context, viewModel, state)

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val viewModel = viewModel
                viewModel.setWakeWordEnabled(false)
                val context = context
                // The setting is switched off before the service is stopped and the model deleted.
                context.stopService(Intent(context, WakeWordService::class.java))
                val language = (state.value as SettingsState).language
                val manager = viewModel.languageSource
                val model = LanguageDefaults.keyFor(language)
                val store = manager.store
                store.fileFor(model).deleteRecursively()
                // Marks the model missing so the settings state matches the deleted files.
                manager.setStatus(language, ModelMissing)
            }
            else -> {
                // When the wake word is already off, availability is not checked.
                if ((state.value as SettingsState).wakeWordEnabled) {
                    val language = (state.value as SettingsState).language
                    // Turn the setting off when the wake word can't run for this language.
                    if (!WakeWordService.isAvailable(context, viewModel.languageSource, language)) {
                        viewModel.setWakeWordEnabled(false)
                    }
                }
            }
        }
        return Unit
    }
}
