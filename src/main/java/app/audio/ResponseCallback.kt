/*
 * Resumes TtsClient.sendRequest with the audio bytes of a successful response (read through the
 * 25 MiB cap), or with an IOException for a failed call or a non-2xx status.
 */
package app.audio

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ResponseCallback(private val continuation: CancellableContinuation<ByteArray>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val result = runCatching {
            response.use {
                if (!it.isSuccessful) throw IOException("TTS request failed: HTTP ${it.code}")
                ResponseBodies.readBytesLimited(it.body!!)
            }
        }
        if (!continuation.isActive) return
        result.fold(continuation::resume, continuation::resumeWithException)
    }
}

/** Deletes the temporary audio file once its playback is over. */
internal class DeleteAudioFileAction(private val file: java.io.File) : Runnable {
    override fun run() {
        file.delete()
    }
}
