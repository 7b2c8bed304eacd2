/*
 * Speaks through Android's TextToSpeech with the configured engine package, locale, rate and pitch.
 * The engine binds asynchronously: initialization completes with whether it succeeded, and speak
 * waits for it (StateObserver) before handing the utterance over (speakUtterance). A generation
 * counter, bumped under lock by cancelPending, voids an utterance that was waiting meanwhile.
 */
package app.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.atomic.AtomicLong

class AndroidSpeechEngine(context: Context, private val config: AndroidSpeechConfig) : SpeechEngine {
    val lock = Any()
    val currentGeneration = AtomicLong(0)
    private val ready = CompletableDeferred<Boolean>()
    val initialization: Deferred<Boolean> = ready

    @Volatile
    var textToSpeech: TextToSpeech? = null

    init {
        textToSpeech = TextToSpeech(context, { status ->
            val engine = textToSpeech
            if (status == TextToSpeech.SUCCESS && engine != null) {
                engine.setLanguage(config.locale)
                engine.setSpeechRate(config.speechRate)
                engine.setPitch(config.pitch)
            }
            ready.complete(status == TextToSpeech.SUCCESS)
        }, config.enginePackage)
    }

    override suspend fun speak(text: String, queueMode: QueueMode, onDone: Action): Boolean {
        if (queueMode == QueueMode.FLUSH) cancelPending()
        val generation = currentGeneration.get()
        if (!StateObserver(this)) return false
        return speakUtterance(onDone, generation, text, queueMode)
    }

    override fun cancelPending() {
        synchronized(lock) {
            currentGeneration.incrementAndGet()
            textToSpeech?.stop()
        }
    }

    override fun stop() = cancelPending()

    override fun release() {
        synchronized(lock) {
            currentGeneration.incrementAndGet()
            textToSpeech?.shutdown()
            textToSpeech = null
        }
        ready.complete(false)
    }
}
