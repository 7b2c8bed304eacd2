/*
 * Routes values from several flows through one FlowCollector: kind picks the branch, and each
 * branch casts the five constructor slots to the types it needs. Kind 0 handles a boolean, kind 1
 * turns a list position into the start of a month, kind 2 replaces a scoped child job, kind 3
 * applies a quota and queue triple that may trigger a scroll, and kind 4 keeps interaction
 * counters. Any other kind handles speech recognition events. The speech branch keeps state
 * between emissions in the TranscriptBuilder and RetryTracker it is given, so one session's events
 * must arrive in order, and it writes its error decision into a Ref that the caller reads.
 */
package app.flow

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import app.audio.ErrorAction
import app.audio.FinalResult
import app.audio.PartialResult
import app.audio.RetryTracker
import app.audio.SpeechEnded
import app.audio.SpeechError
import app.audio.SpeechReady
import app.audio.SpeechStarted
import app.audio.TranscriptBuilder
import app.chat.ChatSessionViewModel
import app.chat.QueueState
import app.chat.showSpeechError
import app.chat.updateTranscript
import app.list.scrollToEdge
import app.text.TextAccumulator
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Several collectors share this class; kind selects which one runs.
class ScopeCollector(
    val state: Any?,
    val owner: Any?,
    val source: Any?,
    val target: Any?,
    val kind: Int,
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val granted = value as Boolean
                val textFieldState = state as TextInputSessionState
                // The n path runs only when the value is true and b() also holds; a false value
                // always goes to j.
                if (granted && textFieldState.hasFocus) {
                    val manager = source as MutableState<TextFieldValue>
                    TextInputSessionState.restartInput(owner as TextInputService, textFieldState, manager.value, target as ImeOptions, manager)
                } else {
                    TextInputSessionState.endInput(textFieldState)
                }
            }
            1 -> {
                val listState = state as LazyListState
                // The index is split into whole years and a month, for example index 14 gives a
                // year offset of 1 and month 3.
                val yearOffset = listState.firstVisibleItemIndex / 12
                val month = listState.firstVisibleItemIndex % 12 + 1
                // Years count from the first year of the range, so index 14 is March of the year
                // after the range starts.
                val year = (target as IntRange).first + yearOffset
                // The month's first day at midnight UTC, as the date picker's calendar model counts months.
                val millis = LocalDate.of(year, month, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                (owner as (Long) -> Unit).invoke(millis)
            }
            2 -> {
                val jobRef = state as Ref.ObjectRef<Job?>
                val previous = jobRef.element
                // The previous child is cancelled and joined before the new one starts, so at most
                // one child runs at a time.
                if (previous != null) {
                    previous.cancel(CancellationException("Child of the scoped flow was cancelled"))
                    previous.join()
                }
                // UNDISPATCHED makes the new child run on the current thread until it first
                // suspends, before emit returns.
                jobRef.element = (owner as CoroutineScope).launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = { (source as suspend FlowCollector<Any?>.(Any?) -> Unit).invoke(target as FlowCollector<Any?>, value) },
                )
            }
            3 -> collect(value as Triple<Boolean, Boolean, Pair<Int, Int>>)
            4 -> {
                val hoverCount = source as Ref.IntRef
                val focusCount = owner as Ref.IntRef
                val pressCount = state as Ref.IntRef
                val segmentChanged = value is PressInteraction.Press

                // Each start event raises its counter and its matching end events lower it, so a
                // counter above zero means some start is not yet matched.
                if (segmentChanged) pressCount.element++
                else if (value is PressInteraction.Release) pressCount.element--
                else if (value is PressInteraction.Cancel) pressCount.element--
                else if (value is HoverInteraction.Enter) focusCount.element++
                else if (value is HoverInteraction.Exit) focusCount.element--
                else if (value is FocusInteraction.Focus) hoverCount.element++
                else if (value is FocusInteraction.Unfocus) hoverCount.element--

                val needsScroll = pressCount.element > 0
                val needsCursor = focusCount.element > 0
                val needsOverscroll = hoverCount.element > 0
                val node = target as DebugIndicationNode
                // The three node flags are written only when one differs, and invalidateDraw is called
                // only then, so repeated equal states cause no extra calls.
                val chunkProgressChanged = node.let {
                    val changed = it.isPressed != needsScroll || it.isHovered != needsCursor || it.isFocused != needsOverscroll
                    if (changed) {
                        it.isPressed = needsScroll; it.isHovered = needsCursor; it.isFocused = needsOverscroll
                    }
                    changed
                }
                if (chunkProgressChanged) node.invalidateDraw()
            }
            else -> {
                // Ready and started events carry no text and leave the UI unchanged.
                if (value == SpeechReady || value == SpeechStarted) return
                val didStop = value == SpeechEnded
                val viewModel = state as ChatSessionViewModel

                if (didStop) {
                    // On speech end the UI leaves listening and shows processing; the transcript
                    // itself is untouched.
                    viewModel._state.update {
                        it.copy(isListening = false, isProcessingSpeech = true, isSpeechDetected = false)
                    }
                    return
                }

                val retries = owner as RetryTracker
                val transcript = source as TranscriptBuilder

                when (value) {
                    is PartialResult -> {
                        if (value.text.isNotBlank()) retries.hadText = true
                        val segment: String = value.text
                        val combined: String = when {
                            // An empty segment commits the pending text into both text and
                            // partialText and shows the committed text.
                            segment.isEmpty() -> {
                                transcript.text = TextAccumulator.merge(transcript.text, transcript.pending)
                                transcript.partialText = TextAccumulator.merge(transcript.partialText, transcript.pending)
                                transcript.pending = ""
                                transcript.text
                            }
                            else -> {
                                val now = transcript.now()
                                val last = transcript.lastPartialTime
                                // A pause of at least 1200 ms may start a new segment.
                                val afterPause = last != null && now - last >= 1200L
                                transcript.lastPartialTime = now

                                val previous = transcript.pending
                                // A flush needs a non-empty pending text that differs from the new
                                // segment after normalizing. After a pause it also needs the
                                // segment not to continue the pending prefix. Without a pause it
                                // needs a long pending text whose segment is at most half as long,
                                // for example pending 50 characters and segment 20.
                                val shouldFlush = previous.isNotEmpty() && segment.isNotEmpty() && TranscriptBuilder.normalized(previous) != TranscriptBuilder.normalized(segment) && when {
                                    afterPause -> !TranscriptBuilder.normalizedPrefix(segment).startsWith(TranscriptBuilder.normalizedPrefix(previous), false)
                                    previous.length >= 40 && segment.length * 2 <= previous.length -> true
                                    else -> false
                                }

                                if (shouldFlush) {
                                    transcript.text = TextAccumulator.merge(transcript.text, transcript.pending)
                                    transcript.partialText = TextAccumulator.merge(transcript.partialText, transcript.pending)
                                    transcript.pending = ""
                                }

                                // The pending text is always replaced, so only the newest partial
                                // is shown after the committed text.
                                transcript.pending = segment
                                TextAccumulator.merge(transcript.text, segment)
                            }
                        }
                        viewModel.updateTranscript(combined)
                    }
                    is FinalResult -> {
                        // Non-blank final text resets the retry count, so a session that is still
                        // producing words is not treated as failing.
                        if (value.text.isNotBlank()) { retries.attempts = 0; retries.hadText = true }
                        val segment: String = value.text

                        when {
                            segment.isEmpty() -> {
                                val committedPrefix = TextAccumulator.merge(transcript.text, transcript.pending)
                                transcript.text = committedPrefix
                                transcript.pending = ""
                                transcript.finalText = committedPrefix
                                transcript.lastPartialTime = null
                                transcript.partialText = ""
                            }
                            else -> {
                                val normalisedPartial = TranscriptBuilder.normalizedFinal(transcript.partialText)
                                val shouldDedupe = when {
                                    // If the final segment starts with what partials already
                                    // showed, it is built on finalText rather than text, which may
                                    // already hold those partial words.
                                    normalisedPartial.isNotEmpty() && TranscriptBuilder.normalizedFinal(segment).startsWith(normalisedPartial, false) -> true
                                    else -> false
                                }

                                val newUtterance = when {
                                    shouldDedupe -> TextAccumulator.merge(transcript.finalText, segment)
                                    else -> TextAccumulator.merge(transcript.text, segment)
                                }
                                // After a final result, pending, partialText and the pause timer
                                // are all cleared, so the next partial starts fresh.
                                transcript.text = newUtterance
                                transcript.pending = ""
                                transcript.finalText = newUtterance
                                transcript.lastPartialTime = null
                                transcript.partialText = ""
                            }
                        }
                        viewModel.updateTranscript(transcript.text)
                    }
                    is SpeechError -> {
                        // Pending text is kept on error by committing it before a restart or
                        // finish is decided.
                        val fullUtterance = TextAccumulator.merge(transcript.text, transcript.pending)
                        transcript.text = fullUtterance
                        transcript.pending = ""
                        transcript.finalText = fullUtterance
                        transcript.lastPartialTime = null
                        transcript.partialText = ""

                        val code = value.code
                        val hasText = fullUtterance.isNotBlank()

                        if (retries.needsReset) {
                            // Attempts count only error rounds with no text heard since the last
                            // reset, and hearing text resets them to zero.
                            retries.attempts = if (retries.hadText) 0 else retries.attempts + 1
                            retries.hadText = false
                            retries.needsReset = false
                        }

                        val reached = retries.attempts
                        // Only error codes 6, 7 and 8 may lead to a restart; others are reported.
                        val action = when {
                            code != 7 && code != 6 && code != 8 -> ErrorAction.REPORT
                            // With text, codes 6 to 8 restart until 8 attempts, then finish.
                            // Without text, they restart until 3 attempts, then report, for
                            // example code 7 at 2 attempts restarts and at 3 reports.
                            hasText && reached < 8 -> ErrorAction.RESTART
                            hasText -> ErrorAction.FINISH
                            reached < 3 -> ErrorAction.RESTART
                            else -> ErrorAction.REPORT
                        }

                        (target as Ref.ObjectRef<ErrorAction>).element = action

                        // Only a reported error is shown to the user; restart and finish are left
                        // to whoever reads the Ref.
                        if (action == ErrorAction.REPORT) {
                            viewModel.showSpeechError(value.message)
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun collect(pair: Triple<Boolean, Boolean, Pair<Int, Int>>) {
        val quotaState = pair.first
        val dataUpdated = pair.second
        val loadedWindow = pair.third.first
        val remaining = pair.third.second
        (state as MutableState<Boolean>).value = quotaState
        val queue = source as MutableState<QueueState>
        val currentQueue = queue.value
        var computedQueue = currentQueue
        computedQueue = when {
            // The quota flag turns the queue on and a data update turns it off, and the quota flag
            // wins when both are set.
            quotaState -> computedQueue.copy(isActive = true)
            dataUpdated -> computedQueue.copy(isActive = false)
            else -> computedQueue
        }
        val limit = computedQueue.limit
        // The window is within the limit only when it is between 1 and limit minus 1, for example
        // limit 10 with window 5; a limit of 0 or less never counts.
        val withinLimit = limit > 0 && loadedWindow in 1..<limit
        val grew = remaining > computedQueue.count
        val canTrigger = computedQueue.isActive && remaining > 0 && (withinLimit || grew || !quotaState)
        // A window of zero or less keeps the old limit, while count always takes the latest
        // remaining value.
        val updatedQueue = computedQueue.copy(limit = if (loadedWindow <= 0) limit else loadedWindow, count = remaining)
        val loadMore = !withinLimit
        queue.value = updatedQueue
        // A data update never scrolls, even when the other trigger conditions hold.
        if (canTrigger && !dataUpdated) {
            (target as MutableState<Boolean>).value = true
            try {
                scrollToEdge(owner as LazyListState, loadMore)
            }
            catch (e: CancellationException) {
                // ensureActive rethrows if this coroutine itself was cancelled; a cancellation
                // from inside the scroll while this coroutine is still active is swallowed.
                coroutineContext.ensureActive()
            }
            finally {
                (target as MutableState<Boolean>).value = false
            }
        }
    }
}
