/*
 * Emits PreparingState, then speaks the prompt in a child job of the producer, and closing the
 * channel cancels that job and stops the engine.
 */
package app.audio

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

internal class PromptLauncher(private val holder: SpeechEngineHolder, private val prompt: String) :
    suspend (ProducerScope<in PreparingState>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<in PreparingState>) {
        scope.trySend(PreparingState)
        // The engine is read once so the close handler stops this same engine even if the holder
        // is reconfigured meanwhile.
        val engine = holder.engine
        val job = scope.launch(block = SpeakPromptBlock(engine, prompt, scope, holder))
        scope.awaitClose {
            job.cancel()
            engine.stop()
        }
    }
}
