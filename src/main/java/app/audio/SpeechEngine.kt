/*
 * The text-to-speech engine contract that SpeechEngineHolder swaps: Android's TextToSpeech
 * (AndroidSpeechEngine) or an HTTP speech service played through MediaPlayer (TtsClient). speak
 * suspends until the utterance has been played and returns whether it completed; onDone runs when
 * playback starts. cancelPending voids queued and running requests, stop also refuses later ones
 * (TtsClient) or halts the current one (Android), release frees the engine for good.
 */
package app.audio

/** A callback without arguments, such as the playback-started hook of [SpeechEngine.speak]. */
typealias Action = () -> Unit

/** How a new utterance treats the ones before it: FLUSH drops them, ADD queues behind them. */
enum class QueueMode { FLUSH, ADD }

interface SpeechEngine {
    suspend fun speak(text: String, queueMode: QueueMode, onDone: Action): Boolean
    fun stop()
    fun cancelPending()
    fun release() = stop()
}
