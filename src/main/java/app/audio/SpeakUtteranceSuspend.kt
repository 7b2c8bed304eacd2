/*
 * Speaks one utterance and suspends until it finishes, fails or stops. It returns true only on
 * completion.
 */
package app.audio

import android.speech.tts.TextToSpeech
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun AndroidSpeechEngine.speakUtterance(
    onStart: () -> Unit,
    generation: Long,
    text: String,
    queueMode: QueueMode,
): Boolean {
    return suspendCancellableCoroutine { continuation ->
        val utteranceId = UUID.randomUUID().toString()
        val listener = UtteranceListener(
            utteranceId = utteranceId,
            onStart = onStart,
            continuation = continuation,
        )
        // Under lock, a stale generation or a null textToSpeech yields ERROR instead of speaking.
        // The listener is set before speak, so early callbacks reach it.
        val status = synchronized(lock) {
            if (generation != currentGeneration.get()) {
                return@synchronized TextToSpeech.ERROR
            }

            textToSpeech?.setOnUtteranceProgressListener(listener)
            textToSpeech?.speak(
                text,
                if (queueMode == QueueMode.ADD) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH,
                null,
                utteranceId,
            ) ?: TextToSpeech.ERROR
        }
        // On ERROR the coroutine resumes with false immediately rather than waiting for a
        // callback.
        if (status == TextToSpeech.ERROR) {
            continuation.resume(false)
        }
        // Cancelling the caller calls stop on the engine.
        continuation.invokeOnCancellation { stop() }
    }
}
