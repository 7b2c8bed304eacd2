/*
 * Refreshes the given assistant unconditionally, holding the busy flag true until refresh returns
 * or throws.
 */
package app.ui2

import androidx.compose.runtime.MutableState

import app.assistant.Assistant

suspend fun chatSessionLockJob(chatSession: Assistant, busyFlag: MutableState<Boolean>) {
    setBusy(busyFlag, true)
    try {
        chatSession.refresh()
    } finally {
        setBusy(busyFlag, false)
    }
}
