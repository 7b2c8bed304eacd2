/*
 * Builds the speech engine that matches a configuration variant and swaps it in on reconfigure;
 * every engine shares one OkHttpClient and the application context.
 */
package app.audio

import android.content.Context
import okhttp3.OkHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Holds the active [SpeechEngine] and lets it be replaced by one built from a new configuration. */
class SpeechEngineHolder(
    context: Context,
    configuration: SpeechEngineConfig = AndroidSpeechConfig(),
) {
    private val httpClient = OkHttpClient()
    private val appContext = context.applicationContext
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Volatile so readers such as PromptLauncher see the newest engine without taking the lock.
     */
    @Volatile
    var engine: SpeechEngine = createEngine(configuration)
        private set

    @Synchronized
    fun reconfigure(configuration: SpeechEngineConfig) {
        val previousEngine = engine
        // The replacement is published before the old engine is stopped, so a caller still holding
        // the old reference, like PromptLauncher, only sees it stop.
        engine = createEngine(configuration)
        previousEngine.stop()
    }

    /** Speaks [prompt] on the current engine: PreparingState, SpeakingState, then Idle or Error. */
    fun speak(prompt: String): Flow<SpeechState> = callbackFlow<SpeechState>(PromptLauncher(this, prompt))

    private fun createEngine(configuration: SpeechEngineConfig): SpeechEngine =
        when (configuration) {
            is AndroidSpeechConfig -> AndroidSpeechEngine(appContext, configuration)
            is ModelLoadAction -> TtsClient(appContext, httpClient, ModelRequestFactory(configuration))
            is HostSpeechConfig -> TtsClient(appContext, httpClient, HostRequestFactory(configuration))
        }
}
