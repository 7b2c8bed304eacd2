/*
 * Runs collectWhileStarted for the view model each time the owner reaches STARTED, and cancels it
 * whenever the lifecycle drops below STARTED.
 */
package app.ui2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import app.chat.ChatSessionViewModel

suspend fun resumeWhenStartedJob(
    lifecycleOwner: LifecycleOwner,
    viewModel: ChatSessionViewModel,
) {
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        collectWhileStarted(viewModel)
    }
}
