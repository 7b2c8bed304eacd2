/*
 * Runs block with a flow of the back gesture's progress events from progressHolder that marks a
 * done flag when it completes, and check fails if block leaves done unset; nothing runs when the
 * host callback is disabled.
 */
package app.ui

import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onCompletion
import kotlin.jvm.internal.Ref

internal suspend fun ProgressCollectorJob(
    host: OnBackPressedCallback,
    block: suspend (Flow<BackEventCompat>) -> Unit,
    progressHolder: Channel<BackEventCompat>,
) {
    if (!host.isEnabled) return

    val done = Ref.BooleanRef()
    val flow = progressHolder
        .consumeAsFlow()
        .onCompletion { done.element = true }

    block(flow)
    check(done.element) { "You must collect the progress flow" }
}
