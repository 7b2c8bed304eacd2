/*
 * A Runnable that starts speech recognition; if starting throws, it sends one error result into
 * the channel and closes it.
 */
package app.audio

import android.content.Intent
import android.speech.SpeechRecognizer
import com.dalvaro.andcode.R
import kotlinx.coroutines.channels.ProducerScope

class StartListeningTask(
    private val recognizer: SpeechRecognizer,
    private val intent: Intent,
    private val resultSink: ProducerScope<SpeechResult>,
    private val listener: SpeechListener
) : Runnable {
    override fun run() {
        try {
            recognizer.startListening(intent)
        } catch (err: Exception) {
            val message = listener.context.getString(R.string.speech_error_prefix, err.message)
            // trySend does not suspend, so it works inside run. The text is null and only the
            // message is set.
            resultSink.trySend(SpeechError(null, message))
            // Closing ends the stream so collectors stop waiting.
            resultSink.close()
        }
    }
}
