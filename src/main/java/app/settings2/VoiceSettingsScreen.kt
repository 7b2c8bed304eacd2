/*
 * The voice settings page (the settings-voice route, through TtsSettingsComposable): spoken answers
 * on or off, the speech provider (Android's engine, OpenAI or ElevenLabs) with its engine or voice,
 * rate and pitch, a sample that plays and stops, barge-in and continuous conversation, the wake
 * word with its phrase, sensitivity, language and language model, and the agent, model and
 * workspace the voice assistant uses. Values come in, every change goes out through a callback.
 */
package app.settings2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.audio.SpeechStatus
import app.language.ModelDownloading
import app.language.ModelReady
import app.language.ModelState
import app.language.VoiceSettings
import app.runtime.AgentRuntime
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.OpenCodeProvider

/**
 * A stateless screen: it draws whatever values it is given and never changes them itself, so a
 * control only moves once the caller passes the new value back in. The only local state is the
 * list of unknown wake words and the workspace text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    ttsEnabled: Boolean, ttsProvider: String, ttsAndroidEngine: String?, engines: List<Pair<String, String>>,
    speechRate: Float, pitch: Float, preview: SpeechStatus,
    openAiApiKey: String, openAiVoice: String, openAiModel: String,
    elevenLabsApiKey: String, elevenLabsVoiceId: String, elevenLabsModel: String,
    bargeIn: Boolean, continuous: Boolean,
    wakeWordEnabled: Boolean, wakeWord: String, wakeWordSensitivity: Float, wakeWordLanguage: String?,
    wakeWordModelStates: Map<String, ModelState>,
    assistantRuntimeId: String?, runtimes: List<*>, providers: List<*>,
    selectedProvider: String?, selectedModel: String?, favoriteModels: Set<String>, downloadingModel: String,
    onTtsEnabled: (Boolean) -> Unit, onProvider: (String) -> Unit, onAndroidEngine: (String) -> Unit,
    onSpeechRate: (Float) -> Unit, onPitch: (Float) -> Unit, onPreview: () -> Unit,
    onOpenAiApiKey: (String) -> Unit, onOpenAiVoice: (String) -> Unit, onOpenAiModel: (String) -> Unit,
    onElevenLabsApiKey: (String) -> Unit, onElevenLabsVoiceId: (String) -> Unit, onElevenLabsModel: (String) -> Unit,
    onBargeIn: (Boolean) -> Unit, onContinuous: (Boolean) -> Unit,
    onWakeWordEnabled: (Any?) -> Unit, onWakeWord: (Any?, Any?) -> Unit,
    unknownWords: suspend (VoiceSettings, String) -> Any?, onWakeWordLanguage: (Any?) -> Unit,
    onDownloadModel: () -> Unit, onDeleteModel: () -> Unit, onWakeWordOffAndDelete: () -> Unit,
    onAssistantRuntime: (Any?) -> Unit, onAssistantModel: (Any?, Any?) -> Unit,
    onToggleFavorite: (String, String) -> Unit, onAssistantWorkspace: (Any?) -> Unit, onNavigateUp: () -> Unit,
) {
    // The top bar's back arrow calls onNavigateUp. The body column is padded first by the
    // scaffold's insets and then by 16dp, and it scrolls vertically.
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.voice_settings_title)) }, navigationIcon = {
            IconButton(onClick = onNavigateUp) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.voice_back)) }
        })
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // SwitchRow uses the localized label as the switch's test tag, so tests find each
            // switch by its shown text.
            SwitchRow(stringResource(R.string.voice_spoken_answers), ttsEnabled, onTtsEnabled)
            Text(stringResource(R.string.voice_provider))
            // A provider is selected when ttsProvider equals its id ("android", "openai" or
            // "elevenlabs"). Tapping a provider calls onProvider(id), even if that provider is
            // already selected.
            listOf("android" to R.string.voice_provider_android, "openai" to R.string.voice_provider_openai,
                "elevenlabs" to R.string.voice_provider_elevenlabs).forEach { (id, label) ->
                Choice(stringResource(label), ttsProvider == id) { onProvider(id) }
            }
            // Any ttsProvider other than "openai" or "elevenlabs", including an unknown string,
            // falls to the Android branch. The rate and pitch sliders appear only there.
            when (ttsProvider) {
                "openai" -> {
                    // Every keystroke goes to its callback. The field shows the value passed back
                    // in, so the text stays unchanged unless the caller updates it.
                    Field(stringResource(R.string.voice_api_key), openAiApiKey, onOpenAiApiKey)
                    Field(stringResource(R.string.voice_voice), openAiVoice, onOpenAiVoice)
                    Field(stringResource(R.string.voice_model), openAiModel, onOpenAiModel)
                }
                "elevenlabs" -> {
                    // These use the same API key and model labels as OpenAI but are bound to their
                    // own ElevenLabs values and callbacks.
                    Field(stringResource(R.string.voice_api_key), elevenLabsApiKey, onElevenLabsApiKey)
                    Field(stringResource(R.string.voice_voice_id), elevenLabsVoiceId, onElevenLabsVoiceId)
                    Field(stringResource(R.string.voice_model), elevenLabsModel, onElevenLabsModel)
                }
                else -> {
                    Text(stringResource(R.string.voice_engine))
                    // With no engines, this notice shows and the loop below draws nothing.
                    if (engines.isEmpty()) Text(stringResource(R.string.voice_no_engines))
                    // Each pair is (package, label). A row is selected when ttsAndroidEngine
                    // equals its package, so a null engine selects no row.
                    engines.forEach { (pkg, label) -> Choice(label, ttsAndroidEngine == pkg) { onAndroidEngine(pkg) } }
                    Text(stringResource(R.string.voice_rate))
                    // Rate and pitch share the range 0.5 to 2.
                    Slider(speechRate, onSpeechRate, Modifier.testTag("voice-rate"), valueRange = 0.5f..2f)
                    Text(stringResource(R.string.voice_pitch))
                    Slider(pitch, onPitch, Modifier.testTag("voice-pitch"), valueRange = 0.5f..2f)
                }
            }
            // The same onPreview callback is used whether the button reads play or stop. Only the
            // label follows the status: it reads stop while the status is PREPARING or SPEAKING.
            val playing = preview == SpeechStatus.PREPARING || preview == SpeechStatus.SPEAKING
            Button(onClick = onPreview) { Text(stringResource(if (playing) R.string.voice_preview_stop else R.string.voice_preview)) }
            SwitchRow(stringResource(R.string.voice_barge_in), bargeIn, onBargeIn)
            SwitchRow(stringResource(R.string.voice_continuous), continuous, onContinuous)

            SwitchRow(stringResource(R.string.voice_wake_word), wakeWordEnabled, onWakeWordEnabled)
            // Editing the phrase sends the new phrase together with the current sensitivity, so
            // onWakeWord always gets both values.
            Field(stringResource(R.string.voice_wake_phrase), wakeWord) { onWakeWord(it, wakeWordSensitivity) }
            Text(stringResource(R.string.voice_wake_sensitivity))
            // The sensitivity slider (0 to 1) sends the current phrase along with the new
            // sensitivity.
            Slider(wakeWordSensitivity, { onWakeWord(wakeWord, it) }, valueRange = 0f..1f)
            // With no stored language, the device locale's language code is used; for example, a
            // device set to German gives "de".
            val language = VoiceSettings(wakeWordLanguage ?: java.util.Locale.getDefault().language)
            // Blank input is not sent, so the field keeps showing the previous id. Other input is
            // trimmed first: " en " is sent as VoiceSettings("en").
            Field(stringResource(R.string.voice_wake_language), language.id) { if (it.isNotBlank()) onWakeWordLanguage(VoiceSettings(it.trim())) }
            // The list is remembered across recompositions and starts empty until the first check
            // returns.
            val unknown = remember { mutableStateOf<List<*>>(emptyList<Any>()) }
            // A language with no entry in the map gives null, which reads as a missing model
            // below.
            val modelState = wakeWordModelStates[language.id]
            // The check reruns, cancelling any run still going, whenever the language, phrase or
            // model state changes. A finished download therefore rechecks the phrase.
            LaunchedEffect(language, wakeWord, modelState) { unknown.value = unknownWords(language, wakeWord) as List<*> }
            // Unknown words are joined with spaces. The notice is hidden when none are found.
            if (unknown.value.isNotEmpty()) Text(stringResource(R.string.voice_wake_unknown, unknown.value.joinToString(" ")))
            // Downloading wins over ready. If downloadingModel equals language.id while the map
            // has no state yet, the text still says downloading.
            Text(stringResource(when {
                modelState is ModelDownloading || downloadingModel == language.id -> R.string.voice_model_downloading
                modelState == ModelReady -> R.string.voice_model_ready
                else -> R.string.voice_model_missing
            }))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The buttons follow modelState only: ready shows delete, downloading shows
                // neither, and any other state shows download.
                if (modelState == ModelReady) OutlinedButton(onClick = onDeleteModel) { Text(stringResource(R.string.voice_model_delete)) }
                else if (modelState !is ModelDownloading) OutlinedButton(onClick = onDownloadModel) { Text(stringResource(R.string.voice_model_download)) }
                // The turn-off-and-delete button appears only while the wake word is enabled.
                if (wakeWordEnabled) OutlinedButton(onClick = onWakeWordOffAndDelete) { Text(stringResource(R.string.voice_wake_off_delete)) }
            }

            Text(stringResource(R.string.voice_assistant_runtime))
            // Only the AgentRuntime items of the untyped list are shown. A runtime is selected by
            // matching its id.
            runtimes.filterIsInstance<AgentRuntime>().forEach { runtime ->
                Choice(runtime.name, runtime.id == assistantRuntimeId) { onAssistantRuntime(runtime.id) }
            }
            Text(stringResource(R.string.voice_assistant_model))
            // Favorites are keyed "providerId/model". sortedBy on a Boolean puts false, meaning
            // favorite, first, and the stable sort keeps key order inside each group. With
            // favorite "p/b", keys [a, b] become [b, a].
            providers.filterIsInstance<OpenCodeProvider>().forEach { provider ->
                provider.models.keys.sortedBy { "${provider.id}/$it" !in favoriteModels }.forEach { model ->
                    Choice("${provider.name} / $model", provider.id == selectedProvider && model == selectedModel) { onAssistantModel(provider.id, model) }
                }
            }
            // The workspace text starts empty for each new composition, and no parameter sets it.
            // Each edit updates it locally and also sends it out.
            val workspace = remember { mutableStateOf("") }
            Field(stringResource(R.string.voice_assistant_workspace), workspace.value) { workspace.value = it; onAssistantWorkspace(it) }
        }
    }
}

/**
 * The label takes all the width left by the switch, which sits at the row's end.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange, Modifier.testTag(label))
    }
}

/**
 * The row and its radio button both call onSelect. Whether the row is selected is decided by the
 * caller.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onSelect)
        Text(label)
    }
}

/**
 * A controlled single-line field: it shows value and reports each edit through onChange.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}
