/*
 * Prepares a MediaPlayer for an audio file and suspends until a Boolean outcome arrives. The
 * prepared, completion, error and cancellation handlers are attached before any work starts, and
 * they all share the settled flag and holder, so releasePlayerOnce frees the player and resumes
 * the continuation exactly once. Under holder.lock, a token that no longer matches
 * holder.generation ends the call with false. Otherwise holder.onCancel is registered and
 * preparation starts asynchronously.
 */
package app.audio

import android.media.MediaPlayer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun MediaPreparer(
    scope: CoroutineScope,
    holder: TtsClient,
    fallback: () -> Unit,
    token: Long,
    audioFile: File,
) = suspendCancellableCoroutine<Boolean> { continuation ->
    val player = MediaPlayer()
    val settled = AtomicBoolean(false)
    player.setOnPreparedListener(
        PreparedListener(
            continuation,
            fallback,
            settled,
            holder,
            scope,
            player,
        ),
    )
    player.setOnCompletionListener(CompletionListener(settled, holder, scope, continuation, player))
    player.setOnErrorListener(ErrorListener(settled, holder, scope, continuation, player))
    continuation.invokeOnCancellation(CancelHandler(settled, holder, scope, continuation, player))
    synchronized(holder.lock) {
        // A newer playback request has superseded this one.
        if (token != holder.generation.get()) {
            releasePlayerOnce(
                settled = settled,
                holder = holder,
                continuation = continuation,
                mediaPlayer = player,
                value = false,
            )
            return@suspendCancellableCoroutine
        }
        holder.onCancel =
            CancelAction(
                settled,
                holder,
                scope,
                continuation,
                player,
            )
        // If setDataSource or prepareAsync throws, for example on an unreadable file, the call
        // resolves as false instead of propagating the exception.
        runCatching {
            player.setDataSource(audioFile.absolutePath)
            player.prepareAsync()
        }.onFailure {
            releasePlayerOnce(
                settled,
                holder,
                continuation,
                player,
                false,
            )
        }
    }
}

internal fun releasePlayerOnce(
    settled: AtomicBoolean,
    holder: TtsClient,
    continuation: CancellableContinuation<Boolean>,
    mediaPlayer: MediaPlayer,
    value: Boolean,
) {
    // Only the first caller wins the compareAndSet; later callers, such as an error arriving after
    // cancellation, return without touching the player.
    if (!settled.compareAndSet(false, true)) return
    holder.onCancel = null
    runCatching { mediaPlayer.release() }
    // A cancelled continuation is not resumed, but the player has still been released.
    if (!continuation.isActive) return
    continuation.resumeWith(Result.success(value))
}
