/*
 * The recognition service a voice assistant must name (res/xml/assistant_service.xml). Picking
 * AndCode as the assistant makes it the device's speech recognizer, so it hands every request on
 * to another installed recognizer and passes that recognizer's callbacks back; without one it
 * reports a client error.
 */
package app.audio

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

class AssistantRecognitionService : RecognitionService() {
    private var delegate: SpeechRecognizer? = null

    override fun onStartListening(recognizerIntent: Intent, listener: Callback) {
        // Takes the first service answering the recognition service interface whose package is not
        // this app's own. This skips this service itself, and the package manager's order decides
        // which recognizer is used when several are installed.
        val other = packageManager.queryIntentServices(Intent(SERVICE_INTERFACE), 0)
            .map { it.serviceInfo }.firstOrNull { it.packageName != packageName }
        // With no other recognizer installed, the request fails at once with a client error and
        // nothing is created.
        if (other == null) {
            listener.error(SpeechRecognizer.ERROR_CLIENT)
            return
        }
        // Any earlier delegate is destroyed before a new one replaces it, so a repeated start
        // never leaves an old recognizer running.
        delegate?.destroy()
        delegate = SpeechRecognizer.createSpeechRecognizer(this, ComponentName(other.packageName, other.name)).apply {
            setRecognitionListener(Forward(listener))
            startListening(recognizerIntent)
        }
    }

    override fun onStopListening(listener: Callback) {
        // Does nothing when no request has been started.
        delegate?.stopListening()
    }

    override fun onCancel(listener: Callback) {
        delegate?.cancel()
    }

    override fun onDestroy() {
        // Destroys the delegate and clears it before the service itself shuts down.
        delegate?.destroy()
        delegate = null
        super.onDestroy()
    }

    private class Forward(private val callback: Callback) : RecognitionListener {
        /**
         * The service's callback methods take non-null arguments, so a null Bundle or buffer from
         * the delegate is replaced with an empty one.
         */
        override fun onReadyForSpeech(params: Bundle?) = callback.readyForSpeech(params ?: Bundle())
        override fun onBeginningOfSpeech() = callback.beginningOfSpeech()
        override fun onRmsChanged(rmsdB: Float) = callback.rmsChanged(rmsdB)
        override fun onBufferReceived(buffer: ByteArray?) = callback.bufferReceived(buffer ?: ByteArray(0))
        override fun onEndOfSpeech() = callback.endOfSpeech()
        override fun onError(error: Int) = callback.error(error)
        override fun onResults(results: Bundle?) = callback.results(results ?: Bundle())
        override fun onPartialResults(partialResults: Bundle?) = callback.partialResults(partialResults ?: Bundle())
        /**
         * Delegate events are dropped and never reach the caller.
         */
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }
}
