/*
 * Bridges the engine's utterance callbacks to a suspended coroutine. It ignores other utterance
 * ids and resumes with true on completion, or with false on error or stop.
 */
package app.audio

import android.speech.tts.UtteranceProgressListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class UtteranceListener(
    val utteranceId: String,
    val onStart: () -> Unit,
    val continuation: CancellableContinuation<Boolean>,
) : UtteranceProgressListener() {

    override fun onStart(id: String?) {
        // onStart may run before the continuation resumes and does not affect the result.
        if (id == utteranceId) onStart.invoke()
    }

    override fun onDone(id: String?) {
        // The isActive guard lets only the first terminal callback resume, because a second resume
        // would throw IllegalStateException.
        if (id == utteranceId && continuation.isActive) continuation.resume(true)
    }

    @Deprecated("Deprecated in Java")
    override fun onError(id: String?) {
        if (id == utteranceId && continuation.isActive) continuation.resume(false)
    }

    override fun onError(id: String?, errorCode: Int) {
        if (id == utteranceId && continuation.isActive) continuation.resume(false)
    }

    override fun onStop(id: String?, interrupted: Boolean) {
        // An interrupted or flushed utterance counts as failure, just like an error.
        if (id == utteranceId && continuation.isActive) continuation.resume(false)
    }
}
