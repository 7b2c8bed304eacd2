/*
 * Refreshes the selected assistant once, holding the busy flag true meanwhile, but only when an
 * assistant is selected, allows auto refresh and shows no error.
 */
package app.ui2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.assistant.Assistant

suspend fun sessionBusyJob(
    sessionState: State<Assistant?>,
    busyFlag: MutableState<Boolean>,
) {
    val chatSession = sessionState.value ?: return
    if (!chatSession.canAutoRefresh()) {
        return
    }
    if (chatSession.state().error.value != null) {
        return
    }
    setBusy(busyFlag, true)
    try {
        chatSession.refresh()
    } finally {
        setBusy(busyFlag, false)
    }
}
