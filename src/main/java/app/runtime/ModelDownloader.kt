/*
 * The voice settings page's microphone request (AppNavGraph's voiceModelDownloader): the wake word
 * and its model are of no use without RECORD_AUDIO, so turning the wake word on without it asks
 * for it through the page's launcher and marks the request pending in the state the launcher's
 * result reads.
 */
package app.runtime

import android.Manifest
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

class ModelDownloader(
    val launcher: ActivityResultLauncher<String>,
    val kind: Int,
    val state: MutableState<*>,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Kind 3 (the only one built): a microphone request for the wake word.
        (state as MutableState<Any?>).value = true
        launcher.launch(Manifest.permission.RECORD_AUDIO)
        return Unit
    }
}
