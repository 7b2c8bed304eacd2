/*
 * The child job PromptLauncher starts for one prompt: speaks it on the engine read at launch,
 * sends SpeakingState when playback starts, then IdleState when it completed or an ErrorState
 * when it did not, and closes the prompt's state flow.
 */
package app.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel

internal class SpeakPromptBlock(
    private val engine: SpeechEngine,
    private val prompt: String,
    producer: ProducerScope<in PreparingState>,
    private val holder: SpeechEngineHolder,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    private val states = producer as SendChannel<SpeechState>

    override suspend fun invoke(scope: CoroutineScope) {
        val spoken = engine.speak(prompt, QueueMode.FLUSH) { states.trySend(SpeakingState) }
        states.trySend(if (spoken) IdleState else ErrorState("Speech was not played"))
        states.close()
    }
}
