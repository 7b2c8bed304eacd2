/*
 * Main-thread steps on a SpeechRecognizer (MultiAction kind 3 posts them on Dispatchers.Main), and
 * the usage window whose action callback takes a chat action's id (kind 10).
 */
package app.events

import android.speech.SpeechRecognizer
import app.audio.SpeechListener

class RecognizerCallback(val recognizer: SpeechRecognizer, val kind: Int, val listener: SpeechListener) : Runnable {
    /** Kind 2 ends the pass: the recognizer is cancelled and destroyed, and the listener lets it go. */
    override fun run() {
        recognizer.cancel()
        recognizer.destroy()
        listener.destroy()
    }
}

interface UsageWindow {
    val onAction: Any
}
