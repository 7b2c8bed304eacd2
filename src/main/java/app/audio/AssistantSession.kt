/*
 * Runs the assistant overlay as a voice interaction session that also acts as its own lifecycle,
 * saved-state and view-model owner, so a Compose panel can live inside it. onCreate builds the
 * speech recognizer and speech engine. onShow claims the wake-word service for a request id,
 * resolves the assistant from settings, starts an event collector and then the listen loop. onHide
 * and onDestroy stop that work and hand the request back, with idle making sure releaseRequest
 * runs at most once per showing. The panel reads the MutableState fields that the loop,
 * submitQuery and the turn code write.
 */
package app.audio

import android.content.Context
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.runtime.AgentRuntime
import app.preferences.PreferenceStore
import app.voice.speechEngineConfig
import app.voice.voiceOptions
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R
import com.dalvaro.andcode.feature.wakeword.WakeWordService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.util.UUID

/**
 * Voice interaction session that hosts the assistant panel, listens for spoken
 * queries and hands them to the assistant selected in settings.
 */
class AssistantSession(context: Context) :
    VoiceInteractionSession(context),
    LifecycleOwner,
    SavedStateRegistryOwner,
    ViewModelStoreOwner {

    /**
     * Lifecycle events are pushed here by hand from the session callbacks, because a voice session
     * is not itself a lifecycle owner.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    private val modelStore = ViewModelStore()

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry
    override val viewModelStore: ViewModelStore get() = modelStore

    private val app: AndCodeApplication = context.applicationContext as AndCodeApplication
    internal val settings: PreferenceStore = app.settings

    /**
     * SupervisorJob keeps one failing child (loop, turn or collector) from cancelling the others,
     * and Main.immediate keeps Compose state writes on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loopJob: Job? = null

    /**
     * Cleared together with seenIds on every show and every startListening, so neither carries
     * entries into the next turn.
     */
    val pendingItems = LinkedHashMap<String, String>()
    val seenIds = LinkedHashSet<Any>()
    var pendingJob: Job? = null

    // Compose state shown by the panel.
    val voiceState: MutableState<VoiceState> = mutableStateOf(VoiceState.IDLE)
    val transcript: MutableState<String> = mutableStateOf("")
    val response: MutableState<String> = mutableStateOf("")
    val partialTranscript: MutableState<String> = mutableStateOf("")
    val errorMessage: MutableState<String?> = mutableStateOf(null)
    val statusDetail: MutableState<String?> = mutableStateOf(null)

    /**
     * Used by onShow when no assistant resolves, which also leaves the listen loop unstarted.
     */
    fun showError(message: String) {
        voiceState.value = VoiceState.ERROR
        errorMessage.value = message
    }

    /**
     * Id under which the wake-word service tracks this showing. It is taken from the show
     * arguments or generated.
     */
    private var requestId: String? = null
    var isShowing: Boolean = false
    var sessionId: String? = null

    /**
     * Set in onShow, falling back to "/workspace" when the stored setting is null or blank.
     */
    var workspacePath: String? = null

    /**
     * Recreated on every onShow so each showing gets a fresh recognizer. onCreate must run first,
     * since the field is lateinit.
     */
    private lateinit var speech: SpeechListener
    private lateinit var tts: SpeechEngineHolder

    /** The assistant this session is talking to. Null until [onShow] resolves it. */
    var assistant: AgentRuntime? = null

    override fun onCreate() {
        super.onCreate()
        // Attach and restore must happen while the lifecycle is still INITIALIZED, so before
        // ON_CREATE.
        savedStateController.performAttach()
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        speech = SpeechListener(context)
        // onShow applies the settings again each time, so voice changes made while hidden take
        // effect.
        tts = SpeechEngineHolder(context, speechEngineConfig(voiceOptions(settings)))
    }

    override fun onCreateContentView(): View {
        val view = ComposeView(context)
        // These owners let Compose find a lifecycle, saved state and view models, which a view
        // outside an activity would lack.
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
        view.setViewTreeViewModelStoreOwner(this)
        view.setContent { AssistantPanel(this@AssistantSession) }
        return view
    }

    override fun onHide() {
        isShowing = false
        loopJob?.cancel()
        pendingJob?.cancel()
        runJob?.cancel()
        speech.destroy()
        tts.engine.stop()
        // Steps the lifecycle down to CREATED. onShow raises it again only as far as needed.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        WakeWordService.interruptHandler = null
        if (!idle) {
            idle = true
            requestId?.let { WakeWordService.releaseRequest(it) }
            requestId = null
        }
        super.onHide()
    }

    override fun onDestroy() {
        isShowing = false
        pendingJob?.cancel()
        // Ends every coroutine launched by this session, including turns started by submitQuery.
        scope.cancel()
        speech.destroy()
        tts.scope.cancel()
        tts.engine.release()
        modelStore.clear()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        WakeWordService.interruptHandler = null
        if (!idle) {
            idle = true
            requestId?.let { WakeWordService.releaseRequest(it) }
            requestId = null
        }
        super.onDestroy()
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        isShowing = true
        idle = false

        // Reuses the caller's id when given so both sides name the same request; otherwise a
        // random UUID is used.
        val request = args?.getString("assistant_request_id") ?: UUID.randomUUID().toString()
        requestId = request

        WakeWordService.instance?.let { service ->
            synchronized(service) {
                service.activeRequestId = request
                service.assistantShowing = true
                service.requestFinished = false
                service.updateState()
            }
        }
        requestId?.let { r ->
            WakeWordService.instance?.let { service ->
                synchronized(service) {
                    // A pending release is cancelled only while this request is still the active
                    // one on the service.
                    if (service.activeRequestId == r) {
                        service.releaseJob?.cancel()
                        service.releaseJob = null
                    }
                }
            }
        }
        // Cleared before the hook is installed, so only a wake word during this showing marks it
        // interrupted.
        interrupted = false
        // Fresh installation of the interrupt hook for this invocation.
        WakeWordService.interruptHandler = { onWakeWordInterrupt() }

        speech.destroy()
        speech = SpeechListener(context)
        awaitingReply = false
        pendingItems.clear()
        seenIds.clear()
        tts.reconfigure(speechEngineConfig(voiceOptions(settings)))

        // These guards keep ON_START and ON_RESUME from being sent again when the lifecycle is
        // already there.
        if (lifecycleRegistry.currentState < Lifecycle.State.STARTED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        if (lifecycleRegistry.currentState < Lifecycle.State.RESUMED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }

        // The stored id wins. If the id is missing or matches no assistant, the active one is
        // used; for example, id "b" with assistants [a, c] falls back to activeAssistant.
        val nextAssistantId = settings.prefs.getString("assistant_runtime_id", null)
        val resolved = app.agentController.runtimes.value
            .firstOrNull { it.id == nextAssistantId }
            ?: app.agentController.activeRuntime.value
        if (resolved == null) {
            assistant = null
            showError(context.getString(R.string.setup_no_assistant))
            return
        }
        assistant = resolved
        workspacePath = settings.prefs.getString("assistant_workspace_path", null)
            .takeUnless { it.isNullOrBlank() }
            ?: "/workspace"
        val continuousConversation =
            settings.prefs.getBoolean("continuous_conversation", false)
        // A stored session id is carried over only with continuous conversation on.
        sessionId = if (continuousConversation) {
            settings.prefs.getString("assistant_session_id", null)
        } else {
            null
        }
        val a = assistant
        if (a != null) {
            // Cancelling the earlier collector first keeps a single collectEvents running per
            // session.
            runJob?.cancel()
            runJob = scope.launch {
                collectEvents(a, this@AssistantSession)
            }
        }
        startListening()
    }

    /**
     * Hook installed on the wake-word service while the session is shown.
     * Stops any playback and re-enters the listening loop.
     */
    private fun onWakeWordInterrupt() {
        interrupted = true
        tts.engine.stop()
        // Restarting also cancels the current listen loop before starting a new one.
        startListening()
    }

    /**
     * Speaks [text], flagging the current request as speaking to the wake-word
     * service until playback ends. Blank text counts as spoken.
     */
    suspend fun speak(text: String): Boolean {
        // Captured once so finally clears the same id even if requestId changes during playback.
        val id = requestId
        if (id != null) {
            WakeWordService.setSpeaking(id, true)
        }
        try {
            val engine = tts.engine
            // Blank text returns true without calling the engine.
            return if (text.isBlank()) true else engine.speak(text, QueueMode.FLUSH) { }
        } finally {
            // Runs on cancellation and exceptions too, so this id is never left flagged as
            // speaking.
            if (id != null) {
                WakeWordService.setSpeaking(id, false)
            }
        }
    }

    /**
     * Resets the turn state and starts the listen loop, which runs recognition
     * again after a short pause for as long as a pass asks for a restart.
     */
    fun startListening() {
        // A no-op before an assistant resolves, so an error shown by onShow stays on screen.
        if (assistant == null) return
        loopJob?.cancel()
        transcript.value = ""
        pendingItems.clear()
        seenIds.clear()
        response.value = ""
        partialTranscript.value = ""
        errorMessage.value = null
        statusDetail.value = null
        awaitingReply = false
        voiceState.value = VoiceState.LISTENING
        loopJob = scope.launch {
            // Shared across passes, so later passes can see that speech was heard in an earlier
            // one.
            val heardSpeech = Ref.BooleanRef()
            while (isActive) {
                val outcome = Ref.ObjectRef<ListenResult>()
                // Defaults to REPORT, so a pass whose events never set an outcome ends the loop.
                outcome.element = ListenResult.REPORT
                // Follows the device's first locale and uses en-US when there is none or its tag
                // is blank.
                val locale = context.resources.configuration.locales.get(0)
                val bcp47 = locale?.toLanguageTag()
                    ?.takeUnless { it.isNullOrBlank() }
                    ?: "en-US"
                speech.recognize(bcp47).collect { event ->
                    handleSpeechEvent(this@AssistantSession, event, heardSpeech, outcome)
                }
                when (outcome.element) {
                    ListenResult.RESTART -> {
                        // Back to listening for another recognition pass.
                        partialTranscript.value = ""
                        voiceState.value = VoiceState.LISTENING
                        // Short pause before the recognizer restarts. Cancelling the job during
                        // the pause ends the loop.
                        delay(200L)
                        continue
                    }

                    else -> break
                }
            }
        }
    }

    /**
     * The text is always shown as the transcript, but the state moves to THINKING and a turn
     * starts only when an assistant is set.
     */
    fun submitQuery(text: String) {
        transcript.value = text
        partialTranscript.value = ""
        val a = assistant ?: return
        voiceState.value = VoiceState.THINKING
        response.value = ""
        // Launched in the session scope, not the loop, so onHide does not cancel the turn; only
        // onDestroy does.
        scope.launch {
            runAssistantTurn(this@AssistantSession, a, text)
        }
    }

    // False while a request is held; set again once it is released to the wake-word service.
    private var idle: Boolean = true
    /**
     * Volatile, so a write from one thread is seen at once by readers on others.
     */
    @Volatile
    var interrupted: Boolean = false
    /**
     * Reset to false on every show and every listen start.
     */
    var awaitingReply: Boolean = false
    /** Set by the first idle event of a turn, so its answer is spoken once. */
    var answerHandled: Boolean = false
    /** The ids of the messages that carry the spoken prompts, whose parts are not the answer. */
    val promptMessageIds = HashSet<String>()
    /** The permission the agent is waiting for, shown with its replies until answered. */
    val pendingPermission: MutableState<PermissionRequest?> = mutableStateOf(null)
    private var runJob: Job? = null
}
