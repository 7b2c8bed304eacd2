/*
 * The state of a model that ModelCard shows: loading (with its progress), ready, or failed with a
 * message; each has the short badge text shown beside the status and says whether the model is
 * ready to use. LoadingDetails draws a loading model's progress below the card's rows.
 */
package app.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

sealed class ModelStatus {
    abstract val badge: String
    abstract val isReady: Boolean

    data class Loading(override val badge: String, val progress: Float?, override val isReady: Boolean = false) : ModelStatus()

    data class Ready(override val badge: String) : ModelStatus() {
        override val isReady: Boolean get() = true
    }

    data class Error(override val badge: String, val message: String?) : ModelStatus() {
        override val isReady: Boolean get() = false
    }
}

/** A loading model's progress; an import in progress without a known progress runs the bar on; a failed one shows none. */
@Composable
fun LoadingDetails(state: ModelStatus.Loading, importing: Boolean, importFailed: Boolean) {
    val progress = state.progress
    if (importFailed) return
    if (progress != null) {
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    } else if (importing) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
