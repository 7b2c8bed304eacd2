/*
 * The spoken-answer settings as stored by AppSettingsRepository (the tts_* keys), read straight
 * from the preference file so that a voice session started outside the app's screens sees the
 * latest choice, and the speech engine configuration they select.
 */
package app.voice

import app.audio.AndroidSpeechConfig
import app.audio.HostSpeechConfig
import app.audio.ModelLoadAction
import app.audio.SpeechEngineConfig
import app.preferences.PreferenceStore

data class VoiceOptions(
    val provider: String,
    val androidEngine: String?,
    val speechRate: Float,
    val pitch: Float,
    val openAiApiKey: String,
    val openAiVoice: String,
    val openAiModel: String,
    val elevenLabsApiKey: String,
    val elevenLabsVoiceId: String,
    val elevenLabsModel: String,
)

/** The defaults are AppSettingsRepository's for a missing key. */
fun voiceOptions(store: PreferenceStore): VoiceOptions = store.prefs.let { p ->
    VoiceOptions(
        provider = p.getString("tts_provider", null) ?: "android",
        androidEngine = p.getString("tts_android_engine", null),
        speechRate = p.getFloat("tts_speech_rate", 1.0f),
        pitch = p.getFloat("tts_pitch", 1.0f),
        openAiApiKey = p.getString("tts_openai_api_key", null) ?: "",
        openAiVoice = p.getString("tts_openai_voice", null) ?: "alloy",
        openAiModel = p.getString("tts_openai_model", null) ?: "gpt-4o-mini-tts",
        elevenLabsApiKey = p.getString("tts_elevenlabs_api_key", null) ?: "",
        elevenLabsVoiceId = p.getString("tts_elevenlabs_voice_id", null) ?: "",
        elevenLabsModel = p.getString("tts_elevenlabs_model", null) ?: "eleven_multilingual_v2",
    )
}

/** "openai" and "elevenlabs" select the HTTP services; any other provider is Android's engine. */
fun speechEngineConfig(options: VoiceOptions): SpeechEngineConfig = when (options.provider) {
    "openai" -> ModelLoadAction(options.openAiApiKey, options.openAiVoice, options.openAiModel)
    "elevenlabs" -> HostSpeechConfig(options.elevenLabsApiKey, options.elevenLabsVoiceId, options.elevenLabsModel)
    else -> AndroidSpeechConfig(options.androidEngine, speechRate = options.speechRate, pitch = options.pitch)
}
