/*
 * The MediaPlayer callbacks MediaPreparer attaches. Each one settles the playback through
 * releasePlayerOnce: prepared starts playing and reports the start, completion ends with true,
 * an error, a cancelled coroutine or TtsClient.cancelPending (CancelAction) end with false.
 */
package app.audio

import android.media.MediaPlayer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicBoolean

internal class PreparedListener(
    private val continuation: CancellableContinuation<Boolean>,
    private val onStart: () -> Unit,
    private val settled: AtomicBoolean,
    private val holder: TtsClient,
    private val scope: CoroutineScope,
    private val player: MediaPlayer,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        if (settled.get()) return
        runCatching {
            player.start()
            onStart()
        }.onFailure { releasePlayerOnce(settled, holder, continuation, player, false) }
    }
}

internal class CompletionListener(
    private val settled: AtomicBoolean,
    private val holder: TtsClient,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<Boolean>,
    private val player: MediaPlayer,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) = releasePlayerOnce(settled, holder, continuation, player, true)
}

internal class ErrorListener(
    private val settled: AtomicBoolean,
    private val holder: TtsClient,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<Boolean>,
    private val player: MediaPlayer,
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        releasePlayerOnce(settled, holder, continuation, player, false)
        return true
    }
}

/** Runs when the coroutine waiting for playback is cancelled (for example by its timeout). */
internal class CancelHandler(
    private val settled: AtomicBoolean,
    private val holder: TtsClient,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<Boolean>,
    private val player: MediaPlayer,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = releasePlayerOnce(settled, holder, continuation, player, false)
}

/** Installed as TtsClient.onCancel while a file plays, so cancelPending stops it. */
internal class CancelAction(
    private val settled: AtomicBoolean,
    private val holder: TtsClient,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<Boolean>,
    private val player: MediaPlayer,
) : () -> Unit {
    override fun invoke() = releasePlayerOnce(settled, holder, continuation, player, false)
}
