/*
 * Renders one of two navigation destinations from a single function object that is invoked with a
 * scope, a back-stack entry, the composer and a change flag. The private constructor stores ten
 * untyped slots. The two public constructors fill those slots in different orders, and `kind`
 * picks which branch of `invoke` casts them back, so what each slot holds depends on `kind`. Every
 * callback passed to a screen is cached: it is reused on later passes and rebuilt only when one of
 * its inputs is reported changed. The schedule branch leaves the screen when its schedule is gone.
 * The settings branch lists the installed speech engines, owns a preview player tied to the
 * composition's coroutine scope, and forwards settings state and view-model setters to
 * `SettingsScreen`.
 */
package app.ui2

import com.dalvaro.andcode.R
import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalvaro.andcode.AndCodeApplication
import app.audio.TtsEngineComparator
import app.audio.TtsEngineInfo
import app.audio.SpeechManager as TtsPreviewPlayer
import app.audio.SpeechStatus as TtsPreviewState
import app.schedule.ScheduleController
import app.schedule.ScheduleDetailScreen
import app.settings2.ModelActionCallback
import app.settings2.SettingsScreen
import app.settings2.SettingsState
import app.settings2.ProviderSettingsViewModel as SettingsViewModel
import app.settings2.WakeWordLanguageCallback as ViewModelCallback
import app.settings2.AssistantModelCallback
import app.settings2.ViewModelActionCallback
import app.language.VoiceSettings as WakeWordLanguage
import app.adb.discovery.ScheduleRunCallback
import app.runtime.ModelDownloader
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution
import app.runtime.actions.RouteArgs
import app.runtime.actions.WakeWordStopAction as SettingsContextAction
import app.runtime.actions.LanguageSwitchAction as SettingsStateAction
import app.runtime.actions.RuntimeIdSetAction as SettingsValueCallback
import kotlinx.coroutines.CoroutineScope

/** AppNavGraph's name for this route content (schedule-detail and settings-voice). */
typealias ScheduleAndVoiceRouteContent = TtsSettingsComposable

/**
 * Navigation destination content: the schedule detail screen (kind 0) or the speech settings screen (kind 1).
 */
class TtsSettingsComposable private constructor(
    val kind: Int,
    val navHost: NavHostController,
    val context: Context,
    val settingsModel: Any,
    val modelsState: Any,
    val languagesState: Any,
    val installedState: Any,
    val ttsState: Any,
    val application: Any,
    val downloadsState: Any
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {

    /**
     * Schedule-detail form (kind 0). Slots are filled by position, not by name: `selectedState`
     * goes to `settingsModel`, `runState` to `modelsState`, `schedulesState` to `languagesState`,
     * `executionsState` to `installedState`, `scheduleController` to `ttsState` and `resultState`
     * to `downloadsState`. Branch 0 of `invoke` casts each slot back on that basis, so reordering
     * this list breaks those casts at run time rather than at compile time.
     */
    constructor(
        navHost: NavHostController,
        selectedState: MutableState<*>,
        scheduleController: ScheduleController,
        context: Context,
        runState: MutableState<*>,
        application: AndCodeApplication,
        schedulesState: MutableState<*>,
        executionsState: MutableState<*>,
        resultState: MutableState<*>
    ) : this(
        0,
        navHost,
        context,
        selectedState,
        runState,
        schedulesState,
        executionsState,
        scheduleController,
        application,
        resultState
    )

    /**
     * Settings form (kind 1), also filled by position: `viewModel` goes to `settingsModel`,
     * `modelsProvider` to `modelsState`, `providersProvider` to `languagesState`, `modelStore` to
     * `installedState`, `modelDownloader` to `ttsState`, `modelInstaller` to `application` and
     * `onModelsChanged` to `downloadsState`. The else branch of `invoke` depends on this order,
     * and any kind other than 0 takes that branch.
     */
    constructor(
        viewModel: SettingsViewModel,
        context: Context,
        modelsProvider: () -> Any?,
        providersProvider: () -> Any?,
        modelStore: () -> Any?,
        modelDownloader: ModelDownloader,
        modelInstaller: () -> Any?,
        onModelsChanged: () -> Any?,
        navHost: NavHostController
    ) : this(
        1,
        navHost,
        context,
        viewModel,
        modelsProvider,
        providersProvider,
        modelStore,
        modelDownloader,
        modelInstaller,
        onModelsChanged
    )

    /**
     * Runs on every composition pass of the destination; `changed` is not read. Each `a0(key)`
     * call here is paired with a later `q(false)` on every path through both branches. Within each
     * pair, a value read with `P()` is reused, and a new object is built and passed to `k0` only
     * when a change check reports true or nothing reusable was read.
     */
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = { Content(backStackEntry) }
        (content as ComposableLambda).invoke(composer, 0)
    }

    /** Closes the open group and opens [key]'s, reporting whether [value] changed (r.c_2.n). */
    private fun regroup(composer: Composer, key: Int, value: Any?): Boolean {
        composer.endReplaceGroup()
        composer.startReplaceGroup(key)
        return composer.changedInstance(value)
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun Content(backStackEntry: NavBackStackEntry) {
        val composer = currentComposer
        // Sentinel compared by identity (`===`) with each value read through `P()`. A match means
        // there is nothing to reuse, so the block builds its object for the first time.
        val empty = Composer.Empty
        when (kind) {
            0 -> {
                // If the entry has no arguments or no `scheduleId` key, `decode` receives an empty
                // string rather than null.
                val arguments = backStackEntry.arguments
                val rawScheduleId = arguments?.getString("scheduleId")
                val scheduleId = RouteArgs.decode(rawScheduleId ?: "")
                // In this form `languagesState` holds the schedules list. `firstOrNull` returns
                // the earliest schedule with a matching id, so duplicate ids resolve to the first
                // in list order. When nothing matches, the branch below leaves the screen.
                val schedule = ((languagesState as State<*>).value as List<Schedule>).firstOrNull { it.id == scheduleId }
                if (schedule == null) {
                    composer.startReplaceGroup(1497334317)
                    composer.startReplaceGroup(-2029904627)
                    // The back effect captures only `navHost`, so it is rebuilt only when
                    // `navHost` changes; a recomposition with the same host reuses it.
                    val navChanged = composer.changedInstance(navHost)
                    var backEffect = composer.rememberedValue()
                    if (navChanged || backEffect === empty) {
                        backEffect = NavigateBackEffect(navHost)
                        composer.updateRememberedValue(backEffect)
                    }
                    composer.endReplaceGroup()
                    // The schedule no longer exists: leave the screen
                    LaunchedEffect(Unit, backEffect as suspend CoroutineScope.() -> Unit)
                    // Closes the outer group opened for the missing-schedule path.
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1497579248)
                    // In this form `installedState` holds every execution. Only those whose
                    // `scheduleId` equals this route's id are kept, in their original list order.
                    val executions = ((installedState as State<*>).value as List<ScheduleExecution>)
                        .filter { it.scheduleId == scheduleId }
                    composer.startReplaceGroup(-2029893860)
                    val selectedState = settingsModel as State<*>
                    // `selectedState` is compared with `f`, whereas `navHost` and `context` go
                    // through `h`. Either check returning true forces `StateUpdateCallback` to be
                    // rebuilt.
                    val selectedChanged = composer.changed(selectedState)
                    var onSelect = composer.rememberedValue()
                    if (selectedChanged || onSelect === empty) {
                        onSelect = { run: Any? -> (selectedState as MutableState<Any?>).value = run }
                        composer.updateRememberedValue(onSelect)
                    }
                    // `r.c_2.n` receives the composer, false, a group key and `navHost`, and its
                    // result acts as the change flag for `navHost` when deciding whether to
                    // rebuild the back action.
                    val navChangedForBack = regroup(composer, -2029883923, navHost)
                    var onBack = composer.rememberedValue()
                    if (navChangedForBack || onBack === empty) {
                        onBack = NavigationActions(navHost, 8)
                        composer.updateRememberedValue(onBack)
                    }
                    // The same helper supplies the `navHost` change flag for the open callback,
                    // under its own key.
                    val navChangedForOpen = regroup(composer, -2029881345, navHost)
                    var onOpen = composer.rememberedValue()
                    if (navChangedForOpen || onOpen === empty) {
                        onOpen = NavigationActions2(navHost, 3)
                        composer.updateRememberedValue(onOpen)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-2029876790)
                    val scheduleController = ttsState as ScheduleController
                    // `or` is used instead of `||`, so both `h` checks run on every pass even when
                    // the first already reports a change. This keeps the number of checks the same
                    // from pass to pass.
                    val controllerChanged = composer.changedInstance(scheduleController) or composer.changedInstance(context)
                    var onRun = composer.rememberedValue()
                    if (controllerChanged || onRun === empty) {
                        onRun = ScheduleContextCallback(scheduleController, context, 1)
                        composer.updateRememberedValue(onRun)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-2029861111)
                    val runState = modelsState as State<*>
                    val runChanged = composer.changed(runState) or composer.changedInstance(application as AndCodeApplication)
                    // The run callback depends on `navHost`, the run state, the application and
                    // the selected schedule. Opening a different schedule therefore yields a new
                    // `ScheduleRunCallback` bound to that schedule.
                    val scheduleChanged = composer.changedInstance(navHost) or runChanged or composer.changed(schedule)
                    var onAction = composer.rememberedValue()
                    if (scheduleChanged || onAction === empty) {
                        onAction = ScheduleRunCallback(
                            schedule,
                            application as AndCodeApplication,
                            navHost,
                            runState as MutableState<*>,
                            downloadsState as MutableState<*>,
                            4
                        )
                        composer.updateRememberedValue(onAction)
                    }
                    composer.endReplaceGroup()
                    // The cached objects are cast to the function types the screen expects. A
                    // wrong type in any slot would fail here at run time.
                    ScheduleDetailScreen(
                        schedule,
                        executions,
                        onSelect as (Any?) -> Unit,
                        onBack as () -> Unit,
                        onOpen as (Any?) -> Unit,
                        onRun as (Any?) -> Unit,
                        onAction as (Any?) -> Unit,
                    )
                    // Closes the group opened for the found-schedule path.
                    composer.endReplaceGroup()
                }
            }
            else -> {
                // Any kind other than 0 arrives here. `uiState` is obtained from the view model's
                // `uiState` through `S.d_2.z`, and every settings value below is read from its
                // current `value`.
                val viewModel = settingsModel as SettingsViewModel
                val uiState = viewModel.uiState.collectAsState()
                composer.startReplaceGroup(1553125512)
                var engines = composer.rememberedValue()
                // This block has no change check, only the sentinel test. The package-manager
                // query therefore runs on the first pass, and later passes reuse the cached list
                // even if engines are installed or removed.
                if (engines === empty) {
                    // Installed text-to-speech engines as (package name, label), one per package, sorted
                    engines = context.packageManager
                        .queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), 0)
                        .map { info ->
                            TtsEngineInfo(
                                info.serviceInfo.packageName,
                                info.serviceInfo.applicationInfo.loadLabel(context.packageManager).toString()
                            )
                        }
                        .distinctBy { it.packageName }
                        .sortedWith(TtsEngineComparator())
                        .map { Pair(it.packageName, it.label) }
                    // When several services share a package, `distinctBy` keeps the first, so its
                    // label is the one that appeared first in the query result. An empty query
                    // caches an empty list.
                    composer.updateRememberedValue(engines)
                }
                // A list of (package name, label) pairs, passed unchanged to `SettingsScreen` as
                // the engine choices.
                val engineList = engines as List<Pair<String, String>>
                composer.endReplaceGroup()
                // The holder is built through `S0.r_2.g` only when nothing was read back. Its `h`
                // field supplies the coroutine scope the preview player runs in.
                val coroutineScope = rememberCoroutineScope()
                composer.startReplaceGroup(1553139436)
                val scopeChanged = composer.changed(coroutineScope)
                var player = composer.rememberedValue()
                // A new `TtsPreviewPlayer` is created whenever the scope changes, so there is one
                // player per scope instance.
                if (scopeChanged || player === empty) {
                    player = TtsPreviewPlayer(context, coroutineScope)
                    composer.updateRememberedValue(player)
                }
                val previewPlayer = player as TtsPreviewPlayer
                composer.endReplaceGroup()
                // `previewState` follows the player's own state and is given to the screen as a
                // `TtsPreviewState`.
                val previewState = previewPlayer.state.collectAsState()
                // The sample text for previews is loaded from a string resource. A change in that
                // text rebuilds the preview action below.
                val previewText = stringResource(R.string.voice_preview_sample)
                composer.startReplaceGroup(1553146639)
                composer.endReplaceGroup()
                // Leaving the page stops a running sample and frees the player's engine.
                DisposableEffect(previewPlayer) { onDispose { previewPlayer.job?.cancel(); previewPlayer.engine.engine.release() } }
                composer.startReplaceGroup(1553161424)
                // `SettingsContextAction` is built twice in this branch. This one takes `context`
                // first; the later one takes `viewModel` first. Argument order selects the
                // constructor, so the two are not interchangeable.
                val openChanged = composer.changed(uiState) or composer.changedInstance(context) or composer.changedInstance(viewModel)
                var openAction = composer.rememberedValue()
                if (openChanged || openAction === empty) {
                    openAction = SettingsContextAction(context, viewModel, uiState)
                    composer.updateRememberedValue(openAction)
                }
                val onOpenSettings = openAction as () -> Unit
                composer.endReplaceGroup()
                // Each field is read from `uiState.value` on this pass and later passed to
                // `SettingsScreen` by position, in this same order.
                val ttsEnabled = (uiState.value as SettingsState).ttsEnabled
                val ttsProvider = (uiState.value as SettingsState).ttsProvider
                val ttsAndroidEngine = (uiState.value as SettingsState).ttsAndroidEngine
                val ttsSpeechRate = (uiState.value as SettingsState).ttsSpeechRate
                val ttsPitch = (uiState.value as SettingsState).ttsPitch
                val preview = previewState.value as TtsPreviewState
                val ttsOpenAiApiKey = (uiState.value as SettingsState).ttsOpenAiApiKey
                val ttsOpenAiVoice = (uiState.value as SettingsState).ttsOpenAiVoice
                val ttsOpenAiModel = (uiState.value as SettingsState).ttsOpenAiModel
                val ttsElevenLabsApiKey = (uiState.value as SettingsState).ttsElevenLabsApiKey
                val ttsElevenLabsVoiceId = (uiState.value as SettingsState).ttsElevenLabsVoiceId
                val ttsElevenLabsModel = (uiState.value as SettingsState).ttsElevenLabsModel
                val ttsBargeInEnabled = (uiState.value as SettingsState).ttsBargeInEnabled
                val continuousConversation = (uiState.value as SettingsState).continuousConversation
                val wakeWordEnabled = (uiState.value as SettingsState).wakeWordEnabled
                val wakeWord = (uiState.value as SettingsState).wakeWord
                val wakeWordSensitivity = (uiState.value as SettingsState).wakeWordSensitivity
                val wakeWordLanguage = (uiState.value as SettingsState).wakeWordLanguage
                val wakeWordModelStates = (uiState.value as SettingsState).wakeWordModelStates
                val defaultProvider = (uiState.value as SettingsState).defaultProvider
                // Here `modelsState` and `languagesState` hold the two model-list providers. Both
                // are invoked on every pass, and their results are cast to `List`.
                val models = (modelsState as () -> Any?).invoke() as List<*>
                val providers = (languagesState as () -> Any?).invoke() as List<*>
                val selectedProvider = (uiState.value as SettingsState).selectedProvider
                val selectedModel = (uiState.value as SettingsState).selectedModel
                // A null `downloadingModelId` becomes an empty string, so the screen always
                // receives a non-null id.
                val downloadingModel = (uiState.value as SettingsState).downloadingModelId ?: ""
                composer.startReplaceGroup(1553226128)
                // Each setter is a bound reference to the current `viewModel`, rebuilt only when
                // the view-model instance changes. The same pattern repeats for every setter down
                // to the favourite toggle.
                val enabledChanged = composer.changedInstance(viewModel)
                var setEnabled = composer.rememberedValue()
                if (enabledChanged || setEnabled === empty) {
                    setEnabled = viewModel::setTtsEnabled
                    composer.updateRememberedValue(setEnabled)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553228305)
                val providerChanged = composer.changedInstance(viewModel)
                var setProvider = composer.rememberedValue()
                if (providerChanged || setProvider === empty) {
                    setProvider = viewModel::setTtsProvider
                    composer.updateRememberedValue(setProvider)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553230678)
                val engineChanged = composer.changedInstance(viewModel)
                var setAndroidEngine = composer.rememberedValue()
                if (engineChanged || setAndroidEngine === empty) {
                    setAndroidEngine = viewModel::setTtsAndroidEngine
                    composer.updateRememberedValue(setAndroidEngine)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553233107)
                val rateChanged = composer.changedInstance(viewModel)
                var setSpeechRate = composer.rememberedValue()
                if (rateChanged || setSpeechRate === empty) {
                    setSpeechRate = viewModel::setTtsSpeechRate
                    composer.updateRememberedValue(setSpeechRate)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553235278)
                val pitchChanged = composer.changedInstance(viewModel)
                var setPitch = composer.rememberedValue()
                if (pitchChanged || setPitch === empty) {
                    setPitch = viewModel::setTtsPitch
                    composer.updateRememberedValue(setPitch)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553240533)
                val openAiKeyChanged = composer.changedInstance(viewModel)
                var setOpenAiApiKey = composer.rememberedValue()
                if (openAiKeyChanged || setOpenAiApiKey === empty) {
                    setOpenAiApiKey = viewModel::setTtsOpenAiApiKey
                    composer.updateRememberedValue(setOpenAiApiKey)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553242964)
                val openAiVoiceChanged = composer.changedInstance(viewModel)
                var setOpenAiVoice = composer.rememberedValue()
                if (openAiVoiceChanged || setOpenAiVoice === empty) {
                    setOpenAiVoice = viewModel::setTtsOpenAiVoice
                    composer.updateRememberedValue(setOpenAiVoice)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553245364)
                val openAiModelChanged = composer.changedInstance(viewModel)
                var setOpenAiModel = composer.rememberedValue()
                if (openAiModelChanged || setOpenAiModel === empty) {
                    setOpenAiModel = viewModel::setTtsOpenAiModel
                    composer.updateRememberedValue(setOpenAiModel)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553247929)
                val elevenLabsKeyChanged = composer.changedInstance(viewModel)
                var setElevenLabsApiKey = composer.rememberedValue()
                if (elevenLabsKeyChanged || setElevenLabsApiKey === empty) {
                    setElevenLabsApiKey = viewModel::setTtsElevenLabsApiKey
                    composer.updateRememberedValue(setElevenLabsApiKey)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553250682)
                val elevenLabsVoiceChanged = composer.changedInstance(viewModel)
                var setElevenLabsVoiceId = composer.rememberedValue()
                if (elevenLabsVoiceChanged || setElevenLabsVoiceId === empty) {
                    setElevenLabsVoiceId = viewModel::setTtsElevenLabsVoiceId
                    composer.updateRememberedValue(setElevenLabsVoiceId)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553253400)
                val elevenLabsModelChanged = composer.changedInstance(viewModel)
                var setElevenLabsModel = composer.rememberedValue()
                if (elevenLabsModelChanged || setElevenLabsModel === empty) {
                    setElevenLabsModel = viewModel::setTtsElevenLabsModel
                    composer.updateRememberedValue(setElevenLabsModel)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553255799)
                val bargeInChanged = composer.changedInstance(viewModel)
                var setBargeInEnabled = composer.rememberedValue()
                if (bargeInChanged || setBargeInEnabled === empty) {
                    setBargeInEnabled = viewModel::setTtsBargeInEnabled
                    composer.updateRememberedValue(setBargeInEnabled)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553258172)
                val continuousChanged = composer.changedInstance(viewModel)
                var setContinuous = composer.rememberedValue()
                if (continuousChanged || setContinuous === empty) {
                    setContinuous = viewModel::setContinuousConversation
                    composer.updateRememberedValue(setContinuous)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553347575)
                val wordsChanged = composer.changedInstance(viewModel)
                var unknownWords = composer.rememberedValue()
                if (wordsChanged || unknownWords === empty) {
                    // A bound reference to a suspending view-model method. `SettingsScreen`
                    // receives it as a suspend function taking a wake-word language and a string.
                    unknownWords = viewModel::unknownWakeWordWords
                    composer.updateRememberedValue(unknownWords)
                }
                composer.endReplaceGroup()
                // Read after the setters, but from the same `uiState` as the other fields.
                val favoriteModels = (uiState.value as SettingsState).favoriteModels
                composer.startReplaceGroup(1553389750)
                val favoriteChanged = composer.changedInstance(viewModel)
                var toggleFavorite = composer.rememberedValue()
                if (favoriteChanged || toggleFavorite === empty) {
                    toggleFavorite = viewModel::toggleFavoriteModel
                    composer.updateRememberedValue(toggleFavorite)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553237201)
                // The preview action depends on the player, the view model and the sample text. A
                // new player instance therefore yields a new action bound to it.
                val speakChanged = composer.changedInstance(previewPlayer) or composer.changedInstance(viewModel) or composer.changed(previewText)
                var speakAction = composer.rememberedValue()
                if (speakChanged || speakAction === empty) {
                    speakAction = SpeechActions(previewPlayer, viewModel, previewText, 1)
                    composer.updateRememberedValue(speakAction)
                }
                val onPreview = speakAction as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553263038)
                // In this form `installedState`, `ttsState`, `application` and `downloadsState`
                // hold the model store, downloader, installer and `onModelsChanged`. The first
                // three are compared as function values, then cast to their own types when the
                // callback is built.
                val storeAction = installedState as () -> Any?
                val storeChanged = composer.changed(storeAction)
                val downloaderAction = ttsState as () -> Any?
                val downloaderChanged = storeChanged or composer.changed(downloaderAction)
                val installerAction = application as () -> Any?
                val installerChanged = downloaderChanged or composer.changed(installerAction) or composer.changedInstance(context)
                // Every check is joined with `or`, so all of them run. A change in any provider,
                // the context, `uiState` or `viewModel` rebuilds `ModelActionCallback`.
                val modelChanged = composer.changed(downloadsState as () -> Any?) or installerChanged or
                    composer.changed(uiState) or composer.changedInstance(viewModel)
                var modelAction = composer.rememberedValue()
                if (modelChanged || modelAction === empty) {
                    modelAction = ModelActionCallback(
                        storeAction,
                        downloaderAction as ModelDownloader,
                        installerAction,
                        context,
                        downloadsState as () -> Any?,
                        viewModel,
                        uiState
                    )
                    composer.updateRememberedValue(modelAction)
                }
                val onModelAction = modelAction as (Any?) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553340090)
                // Both wake-word callbacks capture `onOpenSettings`. They are rebuilt whenever
                // that cached action is replaced, which happens when `uiState`, `context` or
                // `viewModel` changes.
                val wakeWordChanged = composer.changedInstance(viewModel) or composer.changed(onOpenSettings)
                var wakeWordAction = composer.rememberedValue()
                if (wakeWordChanged || wakeWordAction === empty) {
                    wakeWordAction = ViewModelActionCallback(viewModel, 2, onOpenSettings)
                    composer.updateRememberedValue(wakeWordAction)
                }
                val onWakeWordAction = wakeWordAction as (Any?, Any?) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553350386)
                val wakeWordToggleChanged = composer.changedInstance(viewModel) or composer.changed(onOpenSettings)
                var wakeWordToggle = composer.rememberedValue()
                if (wakeWordToggleChanged || wakeWordToggle === empty) {
                    wakeWordToggle = ViewModelCallback(viewModel, 18, onOpenSettings)
                    composer.updateRememberedValue(wakeWordToggle)
                }
                val onWakeWordToggle = wakeWordToggle as (Any?) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553355776)
                val firstStateChanged = composer.changedInstance(viewModel) or composer.changed(uiState)
                var firstStateAction = composer.rememberedValue()
                if (firstStateChanged || firstStateAction === empty) {
                    // Two `SettingsStateAction` objects share the same view model and state and
                    // differ only in the selector, 1 here and 0 below. Swapping the selectors
                    // swaps which screen callback receives each.
                    firstStateAction = SettingsStateAction(viewModel, uiState, 1)
                    composer.updateRememberedValue(firstStateAction)
                }
                val onFirstStateAction = firstStateAction as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553359558)
                val secondStateChanged = composer.changedInstance(viewModel) or composer.changed(uiState)
                var secondStateAction = composer.rememberedValue()
                if (secondStateChanged || secondStateAction === empty) {
                    secondStateAction = SettingsStateAction(viewModel, uiState, 0)
                    composer.updateRememberedValue(secondStateAction)
                }
                val onSecondStateAction = secondStateAction as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553363845)
                val contextActionChanged = composer.changedInstance(viewModel) or composer.changedInstance(context) or composer.changed(uiState)
                var contextAction = composer.rememberedValue()
                if (contextActionChanged || contextAction === empty) {
                    // This overload takes `viewModel` before `context`, and it is rebuilt on
                    // changes to `viewModel`, `context` or `uiState`.
                    contextAction = SettingsContextAction(viewModel, context, uiState)
                    composer.updateRememberedValue(contextAction)
                }
                val onContextAction = contextAction as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553377834)
                val firstValueChanged = composer.changedInstance(viewModel)
                var firstValueCallback = composer.rememberedValue()
                if (firstValueChanged || firstValueCallback === empty) {
                    // Selector 0 here and 1 below distinguish the two `SettingsValueCallback`
                    // objects, each tied only to `viewModel`.
                    firstValueCallback = SettingsValueCallback(viewModel, 0)
                    composer.updateRememberedValue(firstValueCallback)
                }
                val onFirstValue = firstValueCallback as (Any?) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553382975)
                val pairChanged = composer.changedInstance(viewModel)
                var pairCallback = composer.rememberedValue()
                if (pairChanged || pairCallback === empty) {
                    // Rebuilt only when `viewModel` changes, then passed to the screen as a
                    // two-argument callback.
                    pairCallback = AssistantModelCallback(viewModel)
                    composer.updateRememberedValue(pairCallback)
                }
                val onPairCallback = pairCallback as (Any?, Any?) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553392393)
                val secondValueChanged = composer.changedInstance(viewModel)
                var secondValueCallback = composer.rememberedValue()
                if (secondValueChanged || secondValueCallback === empty) {
                    secondValueCallback = SettingsValueCallback(viewModel, 1)
                    composer.updateRememberedValue(secondValueCallback)
                }
                val onSecondValue = secondValueCallback as (Any?) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1553395920)
                val navChanged = composer.changedInstance(navHost)
                var navigateUp = composer.rememberedValue()
                if (navChanged || navigateUp === empty) {
                    // Rebuilt only when `navHost` changes; the screen receives it as its
                    // navigate-up action.
                    navigateUp = NavigationActions(navHost, 0)
                    composer.updateRememberedValue(navigateUp)
                }
                val onNavigateUp = navigateUp as () -> Unit
                composer.endReplaceGroup()
                // Arguments are positional: state values first, then callbacks, then the composer
                // and eight trailing zeros. Adding a setting means adding its read above and its
                // argument here at the matching position.
                SettingsScreen(
                    ttsEnabled, ttsProvider, ttsAndroidEngine, engineList, ttsSpeechRate, ttsPitch, preview,
                    ttsOpenAiApiKey, ttsOpenAiVoice, ttsOpenAiModel, ttsElevenLabsApiKey, ttsElevenLabsVoiceId,
                    ttsElevenLabsModel, ttsBargeInEnabled, continuousConversation, wakeWordEnabled, wakeWord,
                    wakeWordSensitivity, wakeWordLanguage, wakeWordModelStates, defaultProvider, models, providers,
                    selectedProvider, selectedModel, favoriteModels, downloadingModel,
                    setEnabled as (Boolean) -> Unit,
                    setProvider as (String) -> Unit,
                    setAndroidEngine as (String) -> Unit,
                    setSpeechRate as (Float) -> Unit,
                    setPitch as (Float) -> Unit,
                    onPreview,
                    setOpenAiApiKey as (String) -> Unit,
                    setOpenAiVoice as (String) -> Unit,
                    setOpenAiModel as (String) -> Unit,
                    setElevenLabsApiKey as (String) -> Unit,
                    setElevenLabsVoiceId as (String) -> Unit,
                    setElevenLabsModel as (String) -> Unit,
                    setBargeInEnabled as (Boolean) -> Unit,
                    setContinuous as (Boolean) -> Unit,
                    onModelAction,
                    onWakeWordAction,
                    unknownWords as suspend (WakeWordLanguage, String) -> Any?,
                    onWakeWordToggle,
                    onFirstStateAction,
                    onSecondStateAction,
                    onContextAction,
                    onFirstValue,
                    onPairCallback,
                    toggleFavorite as (String, String) -> Unit,
                    onSecondValue,
                    onNavigateUp,
                )
            }
        }
    }
}
