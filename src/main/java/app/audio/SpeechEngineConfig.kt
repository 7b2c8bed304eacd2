/*
 * Which speech engine SpeechEngineHolder builds: Android's TextToSpeech (AndroidSpeechConfig), the
 * OpenAI speech API (ModelLoadAction) or the ElevenLabs text-to-speech API (HostSpeechConfig).
 */
package app.audio

sealed interface SpeechEngineConfig

/** OpenAI `POST /v1/audio/speech` with a model such as gpt-4o-mini-tts and a voice such as alloy. */
data class ModelLoadAction(val apiKey: String, val voice: String, val model: String) : SpeechEngineConfig {
    override fun toString(): String = "OpenAi(voice=$voice, model=$model)"
}

/** ElevenLabs `POST /v1/text-to-speech/{voiceId}` with a model such as eleven_multilingual_v2. */
data class HostSpeechConfig(val apiKey: String, val voiceId: String, val model: String) : SpeechEngineConfig {
    override fun toString(): String = "ElevenLabs(voiceId=$voiceId, model=$model)"
}
