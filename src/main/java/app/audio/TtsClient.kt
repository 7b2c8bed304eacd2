/*
 * Speaks text by fetching audio over HTTP and playing it from a temporary file. A mutex lets only
 * one utterance run at a time. A generation counter lets cancelPending void any request that is
 * queued or in flight. speak snapshots the generation, takes the mutex, and checks the snapshot
 * again before sending and after the download, then hands the bytes to playAudio. cancelPending
 * bumps the generation and cancels the live call under one lock, so a call can never be registered
 * after a cancel. stop also sets a flag that makes every later speak return false.
 */
package app.audio

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resumeWithException

class TtsClient(
    val context: Context,
    client: OkHttpClient,
    val requestFactory: RequestFactory
) : SpeechEngine {

    /**
     * Timeouts are layered: callTimeout caps the whole exchange at 90 s, including the body read.
     */
    val httpClient: OkHttpClient = client.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    val mutex = Mutex()

    /**
     * A request stays valid only while this value still equals the snapshot that speak took.
     */
    val generation = AtomicLong(0)

    /**
     * Guards the generation bump together with activeCall, so sendRequest either sees the new
     * generation or has its call cancelled.
     */
    val lock = Any()

    @Volatile
    var activeCall: Call? = null

    @Volatile
    var onCancel: Action? = null

    @Volatile
    var stopped = false

    override fun cancelPending() {
        synchronized(lock) {
            generation.incrementAndGet() // 使已发出的请求失效
            activeCall?.cancel()
            activeCall = null
            onCancel?.invoke()
        }
    }

    override fun stop() {
        stopped = true
        cancelPending()
    }

    override suspend fun speak(
        text: String,
        queueMode: QueueMode,
        onDone: Action
    ): Boolean {
        if (queueMode == QueueMode.FLUSH) cancelPending() //取消所有请求
        // The snapshot is taken before waiting on the mutex. If it is 3 and another caller's FLUSH
        // bumps the count to 4, the check below returns false without any request.
        val status = generation.get()

        mutex.lock()
        return try {
            if (stopped || status != generation.get()) return false
            val audioBytes = sendRequest(requestFactory.build(text), status)
            // A cancel may arrive while the response is downloading, so the bytes are dropped.
            if (status != generation.get()) return false
            playAudio(audioBytes,status, onDone)

        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; every other failure becomes
            // false.
            throw error
        } catch (_: Exception) {
            false
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun sendRequest(request: Request, status: Long): ByteArray {
        return try {
            suspendCancellableCoroutine { continuation ->
                val call = httpClient.newCall(request)
                synchronized(lock) {
                    // The comparison happens under the lock that cancelPending holds while it
                    // bumps the generation.
                    if (status == generation.get()) {
                        activeCall = call
                        call.enqueue(ResponseCallback(continuation))
                    } else {
                        continuation.resumeWithException(
                            IOException("TTS request was stopped")
                        )
                    }
                }
                // Cancelling the coroutine also aborts the OkHttp call.
                continuation.invokeOnCancellation {
                    call.cancel()
                }
            }
        } finally {
            activeCall = null
        }
    }

    private suspend fun playAudio(audioBytes: ByteArray,token: Long, fallback: Action): Boolean {
        // Written under NonCancellable so the file exists and the finally block can always delete
        // it.
        val file = withContext(NonCancellable + Dispatchers.IO) {
            TempAudioWriter(this@TtsClient, audioBytes)
        }
        try {
            // A null result from prepare counts as a failure.
            return withTimeoutOrNull(120_000L) {
                MediaPreparer(this, this@TtsClient, fallback, token, file)
            } ?: false
        } finally {
            // Deletion runs even after cancellation or timeout.
            withContext(NonCancellable + Dispatchers.IO) {
                DeleteAudioFileAction(file).run()
            }
        }
    }
}
