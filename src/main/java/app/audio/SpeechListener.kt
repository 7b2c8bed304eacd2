/*
 * Speech input through Android's SpeechRecognizer. Each recognize call is one recognition pass in
 * the given language (a BCP 47 tag) with partial results: a fresh recognizer is made on the main
 * thread, its callbacks become SpeechResult events, and the flow ends with the final text or an
 * error. Closing the flow early cancels and destroys that recognizer; destroy ends the current
 * pass from outside.
 */
package app.audio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.dalvaro.andcode.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

class SpeechListener(val context: Context) {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var recognizer: SpeechRecognizer? = null

    @Volatile
    private var session: ProducerScope<SpeechResult>? = null

    fun recognize(languageTag: String): Flow<SpeechResult> = callbackFlow(RecognitionRequest(this, languageTag))

    fun destroy() {
        val current = recognizer ?: return
        recognizer = null
        session?.close()
        session = null
        main.post {
            current.cancel()
            current.destroy()
        }
    }

    internal class RecognitionRequest(private val listener: SpeechListener, private val languageTag: String) :
        suspend (ProducerScope<SpeechResult>) -> Unit {
        override suspend fun invoke(scope: ProducerScope<SpeechResult>) {
            val recognizer = withContext(Dispatchers.Main) {
                SpeechRecognizer.createSpeechRecognizer(listener.context).apply {
                    setRecognitionListener(RecognitionEvents(listener.context, scope))
                }
            }
            listener.destroy()
            listener.session = scope
            listener.recognizer = recognizer
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            listener.main.post(StartListeningTask(recognizer, intent, scope, listener))
            scope.awaitClose {
                if (listener.recognizer === recognizer) listener.destroy()
            }
        }
    }

    /** The recognizer's callbacks as events; results and errors end the pass. */
    private class RecognitionEvents(private val context: Context, private val sink: ProducerScope<SpeechResult>) :
        RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            sink.trySend(SpeechReady)
        }

        override fun onBeginningOfSpeech() {
            sink.trySend(SpeechStarted)
        }

        override fun onEndOfSpeech() {
            sink.trySend(SpeechEnded)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            sink.trySend(PartialResult(firstText(partialResults)))
        }

        override fun onResults(results: Bundle?) {
            sink.trySend(FinalResult(firstText(results)))
            sink.close()
        }

        override fun onError(error: Int) {
            sink.trySend(SpeechError(error, context.getString(R.string.speech_error_prefix, error.toString())))
            sink.close()
        }

        override fun onRmsChanged(rmsdB: Float) = Unit

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        private fun firstText(bundle: Bundle?): String =
            bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
    }
}
