/*
 * The voice settings page's callbacks that act on the provider settings view model:
 * the wake word switch (ModelActionCallback), the wake phrase and sensitivity
 * (ViewModelActionCallback kind 2), the wake word's language (WakeWordLanguageCallback, the kind 18
 * callback) and the assistant's provider and model (AssistantModelCallback). The phrase and language
 * callbacks end with the page's availability check (WakeWordStopAction kind 1).
 */
package app.settings2

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import app.language.LanguageDefaults
import app.language.VoiceSettings
import app.runtime.ModelDownloader
import app.storage.PreferenceWriter
import com.dalvaro.andcode.feature.wakeword.WakeWordService
import kotlinx.coroutines.flow.update

/**
 * The wake word on or off. On needs the microphone ([micAllowed], else [requestMic] asks for it)
 * and the language model (downloaded when missing); the service starts once both are there.
 * [assistantFlag] says whether the system's assistant settings are opened ([openAssistantSettings])
 * so that AndCode can be chosen as the assistant the wake word shows.
 */
class ModelActionCallback(
    val micAllowed: () -> Any?,
    val requestMic: ModelDownloader,
    val assistantFlag: () -> Any?,
    val context: Context,
    val openAssistantSettings: () -> Any?,
    val viewModel: ProviderSettingsViewModel,
    val uiState: State<SettingsState>,
) : (Any?) -> Unit {
    override fun invoke(enabled: Any?) {
        if (enabled != true) {
            viewModel.setWakeWordEnabled(false)
            context.stopService(Intent(context, WakeWordService::class.java))
            return
        }
        if (micAllowed() != true) {
            requestMic()
            return
        }
        val language = uiState.value.language
        if (!viewModel.languageSource.store.exists(LanguageDefaults.keyFor(language))) {
            viewModel.downloadLanguageModel(language)
        }
        viewModel.setWakeWordEnabled(true)
        context.startForegroundService(Intent(context, WakeWordService::class.java))
        if (assistantFlag() == true) openAssistantSettings()
    }
}

/** Kind 2: the wake phrase and its sensitivity, then [afterChange]. */
class ViewModelActionCallback(
    val viewModel: ProviderSettingsViewModel,
    val kind: Int,
    val afterChange: () -> Unit,
) : (Any?, Any?) -> Unit {
    override fun invoke(phrase: Any?, sensitivity: Any?) {
        viewModel.setWakeWordPhrase(phrase as String)
        viewModel.setWakeWordSensitivity(sensitivity as Float)
        afterChange()
    }
}

/** Kind 18: the wake word's language is selected before [afterChange] runs. */
class WakeWordLanguageCallback(
    val viewModel: ProviderSettingsViewModel,
    val kind: Int,
    val afterChange: () -> Unit,
) : (Any?) -> Unit {
    override fun invoke(language: Any?) {
        viewModel.selectWakeWordLanguage((language as VoiceSettings).id)
        afterChange()
    }
}

/** The provider and model the voice assistant sends its prompts with (VoicePromptSender reads them). */
class AssistantModelCallback(val viewModel: ProviderSettingsViewModel) : (Any?, Any?) -> Unit {
    override fun invoke(providerId: Any?, modelId: Any?) {
        val prefs = viewModel.preferences.prefs
        PreferenceWriter.putNullableString(prefs, "assistant_provider_id", providerId as String?)
        PreferenceWriter.putNullableString(prefs, "assistant_model_id", modelId as String?)
        viewModel.retryCounter.update { it + 1 }
    }
}
