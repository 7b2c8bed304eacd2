/*
 * Holds the speech engine, the scope and a job slot. It exposes a read-only view of the status
 * flow, which speakText writes through mutableState.
 */
package app.audio

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SpeechManager(context: Context, val scope: CoroutineScope) {
    /**
     * The application context keeps the engine independent of the caller's lifecycle.
     */
    val engine = SpeechEngineHolder(context.applicationContext)
    val mutableState = MutableStateFlow(SpeechStatus.IDLE)
    val state = mutableState.asStateFlow()
    var job: Job? = null
}
