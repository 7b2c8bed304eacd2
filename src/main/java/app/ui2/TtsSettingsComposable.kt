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

import android.content.Context
import android.content.Intent
import com.dalvaro.andcode.AndCodeApplication
import app.audio.TtsEngineComparator
import app.audio.TtsEngineInfo
import app.audio.SpeechManager as TtsPreviewPlayer
import app.audio.SpeechStatus as TtsPreviewState
import app.chat.ModelListProvider
import app.chat.ModelStore
import G2.ViewModelCallback
import app.schedule.ScheduleController
import app.schedule.ScheduleDetailScreen
import app.settings2.ModelActionCallback
import app.settings2.SettingsScreen
import app.settings2.SettingsState
import app.settings2.SettingsViewModel
import app.settings2.ViewModelActionCallback
import n3.WakeWordLanguage
import app.adb.discovery.ScheduleRunCallback
import app.runtime.ModelDownloader
import T2.DisposeCallback
import U2.Schedule
import U2.ScheduleExecution
import app.runtime.actions.NavigateUpAction
import app.runtime.actions.RouteArgs
import app.runtime.actions.SettingsContextAction
import app.runtime.actions.SettingsStateAction
import app.runtime.actions.SettingsValueCallback
import Z2.StateUpdateCallback

/**
 * Navigation destination content: the schedule detail screen (kind 0) or the speech settings screen (kind 1).
 */
class TtsSettingsComposable private constructor(
    val kind: Int,
    val navHost: F1.I_2,
    val context: Context,
    val settingsModel: Any,
    val modelsState: Any,
    val languagesState: Any,
    val installedState: Any,
    val ttsState: Any,
    val application: Any,
    val downloadsState: Any
) : (r.i_2, F1.l_2, S.q_2, Int) -> Unit {

    /**
     * Schedule-detail form (kind 0). Slots are filled by position, not by name: `selectedState`
     * goes to `settingsModel`, `runState` to `modelsState`, `schedulesState` to `languagesState`,
     * `executionsState` to `installedState`, `scheduleController` to `ttsState` and `resultState`
     * to `downloadsState`. Branch 0 of `invoke` casts each slot back on that basis, so reordering
     * this list breaks those casts at run time rather than at compile time.
     */
    constructor(
        navHost: F1.I_2,
        selectedState: S.Y_2,
        scheduleController: ScheduleController,
        context: Context,
        runState: S.Y_2,
        application: AndCodeApplication,
        schedulesState: S.Y_2,
        executionsState: S.Y_2,
        resultState: S.Y_2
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
        modelsProvider: ModelListProvider,
        providersProvider: ModelListProvider,
        modelStore: ModelStore,
        modelDownloader: ModelDownloader,
        modelInstaller: ModelInstaller,
        onModelsChanged: () -> Any?,
        navHost: F1.I_2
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
    override fun invoke(scope: r.i_2, backStackEntry: F1.l_2, composer: S.q_2, changed: Int) {
        // Sentinel compared by identity (`===`) with each value read through `P()`. A match means
        // there is nothing to reuse, so the block builds its object for the first time.
        val empty = S.m_2.a
        when (kind) {
            0 -> {
                // If the entry has no arguments or no `scheduleId` key, `decode` receives an empty
                // string rather than null.
                val arguments = backStackEntry.g()
                val rawScheduleId = arguments?.getString("scheduleId")
                val scheduleId = RouteArgs.decode(rawScheduleId ?: "")
                ScreenIcons.icon
                // In this form `languagesState` holds the schedules list. `firstOrNull` returns
                // the earliest schedule with a matching id, so duplicate ids resolve to the first
                // in list order. When nothing matches, the branch below leaves the screen.
                val schedule = ((languagesState as S.V0_2).value as List<Schedule>).firstOrNull { it.id == scheduleId }
                if (schedule == null) {
                    composer.a0(1497334317)
                    composer.a0(-2029904627)
                    // The back effect captures only `navHost`, so it is rebuilt only when
                    // `navHost` changes; a recomposition with the same host reuses it.
                    val navChanged = composer.h(navHost)
                    var backEffect = composer.P()
                    if (navChanged || backEffect === empty) {
                        backEffect = NavigateBackEffect(navHost, null)
                        composer.k0(backEffect)
                    }
                    composer.q(false)
                    // The schedule no longer exists: leave the screen
                    S.d_2.f(backEffect as suspend X3.C_2.() -> Unit, composer, Unit)
                    // Closes the outer group opened for the missing-schedule path.
                    composer.q(false)
                } else {
                    composer.a0(1497579248)
                    // In this form `installedState` holds every execution. Only those whose
                    // `scheduleId` equals this route's id are kept, in their original list order.
                    val executions = ((installedState as S.V0_2).value as List<ScheduleExecution>)
                        .filter { it.scheduleId == scheduleId }
                    composer.a0(-2029893860)
                    val selectedState = settingsModel as S.V0_2
                    // `selectedState` is compared with `f`, whereas `navHost` and `context` go
                    // through `h`. Either check returning true forces `StateUpdateCallback` to be
                    // rebuilt.
                    val selectedChanged = composer.f(selectedState)
                    var onSelect = composer.P()
                    if (selectedChanged || onSelect === empty) {
                        onSelect = StateUpdateCallback(selectedState as S.Y_2, 3)
                        composer.k0(onSelect)
                    }
                    // `r.c_2.n` receives the composer, false, a group key and `navHost`, and its
                    // result acts as the change flag for `navHost` when deciding whether to
                    // rebuild the back action.
                    val navChangedForBack = r.c_2.n(composer, false, -2029883923, navHost)
                    var onBack = composer.P()
                    if (navChangedForBack || onBack === empty) {
                        onBack = NavHostAction(navHost, 8)
                        composer.k0(onBack)
                    }
                    // The same helper supplies the `navHost` change flag for the open callback,
                    // under its own key.
                    val navChangedForOpen = r.c_2.n(composer, false, -2029881345, navHost)
                    var onOpen = composer.P()
                    if (navChangedForOpen || onOpen === empty) {
                        onOpen = NavHostCallback(navHost, 3)
                        composer.k0(onOpen)
                    }
                    composer.q(false)
                    composer.a0(-2029876790)
                    val scheduleController = ttsState as ScheduleController
                    // `or` is used instead of `||`, so both `h` checks run on every pass even when
                    // the first already reports a change. This keeps the number of checks the same
                    // from pass to pass.
                    val controllerChanged = composer.h(scheduleController) or composer.h(context)
                    var onRun = composer.P()
                    if (controllerChanged || onRun === empty) {
                        onRun = ScheduleContextCallback(scheduleController, context, 1)
                        composer.k0(onRun)
                    }
                    composer.q(false)
                    composer.a0(-2029861111)
                    val runState = modelsState as S.V0_2
                    val runChanged = composer.f(runState) or composer.h(application as AndCodeApplication)
                    // The run callback depends on `navHost`, the run state, the application and
                    // the selected schedule. Opening a different schedule therefore yields a new
                    // `ScheduleRunCallback` bound to that schedule.
                    val scheduleChanged = composer.h(navHost) or runChanged or composer.f(schedule)
                    var onAction = composer.P()
                    if (scheduleChanged || onAction === empty) {
                        onAction = ScheduleRunCallback(
                            schedule,
                            application as AndCodeApplication,
                            navHost,
                            runState as S.Y_2,
                            downloadsState as S.Y_2,
                            4
                        )
                        composer.k0(onAction)
                    }
                    composer.q(false)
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
                        composer,
                        0
                    )
                    // Closes the group opened for the found-schedule path.
                    composer.q(false)
                }
            }
            else -> {
                // Any kind other than 0 arrives here. `uiState` is obtained from the view model's
                // `uiState` through `S.d_2.z`, and every settings value below is read from its
                // current `value`.
                val viewModel = settingsModel as SettingsViewModel
                val uiState = S.d_2.z(viewModel.uiState, composer)
                composer.a0(1553125512)
                var engines = composer.P()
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
                    composer.k0(engines)
                }
                // A list of (package name, label) pairs, passed unchanged to `SettingsScreen` as
                // the engine choices.
                val engineList = engines as List<Pair<String, String>>
                composer.q(false)
                val scopeHolder = composer.P()
                // The holder is built through `S0.r_2.g` only when nothing was read back. Its `h`
                // field supplies the coroutine scope the preview player runs in.
                val coroutineScope = ((if (scopeHolder === empty) S0.r_2.g(S.d_2.E(composer), composer) else scopeHolder) as S.x_2).h
                composer.a0(1553139436)
                val scopeChanged = composer.f(coroutineScope)
                var player = composer.P()
                // A new `TtsPreviewPlayer` is created whenever the scope changes, so there is one
                // player per scope instance.
                if (scopeChanged || player === empty) {
                    player = TtsPreviewPlayer(context, coroutineScope as c4.c_2)
                    composer.k0(player)
                }
                val previewPlayer = player as TtsPreviewPlayer
                composer.q(false)
                // `previewState` follows the player's own state and is given to the screen as a
                // `TtsPreviewState`.
                val previewState = S.d_2.z(previewPlayer.state, composer)
                // The sample text for previews is loaded from a string resource. A change in that
                // text rebuilds the preview action below.
                val previewText = com.google.crypto.tink.shaded.protobuf.q0_2.Y(2131756536, composer)
                composer.a0(1553146639)
                val playerChanged = composer.h(previewPlayer)
                var dispose = composer.P()
                // The dispose callback is rebuilt whenever the player instance changes, and it is
                // handed to `S.d_2.c` together with that same player.
                if (playerChanged || dispose === empty) {
                    dispose = DisposeCallback(29, previewPlayer)
                    composer.k0(dispose)
                }
                composer.q(false)
                S.d_2.c(previewPlayer, dispose as (Any?) -> Any?, composer)
                composer.a0(1553161424)
                // `SettingsContextAction` is built twice in this branch. This one takes `context`
                // first; the later one takes `viewModel` first. Argument order selects the
                // constructor, so the two are not interchangeable.
                val openChanged = composer.f(uiState) or composer.h(context) or composer.h(viewModel)
                var openAction = composer.P()
                if (openChanged || openAction === empty) {
                    openAction = SettingsContextAction(context, viewModel, uiState)
                    composer.k0(openAction)
                }
                val onOpenSettings = openAction as () -> Unit
                composer.q(false)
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
                composer.a0(1553226128)
                // Each setter is a bound reference to the current `viewModel`, rebuilt only when
                // the view-model instance changes. The same pattern repeats for every setter down
                // to the favourite toggle.
                val enabledChanged = composer.h(viewModel)
                var setEnabled = composer.P()
                if (enabledChanged || setEnabled === empty) {
                    setEnabled = viewModel::setTtsEnabled
                    composer.k0(setEnabled)
                }
                composer.q(false)
                composer.a0(1553228305)
                val providerChanged = composer.h(viewModel)
                var setProvider = composer.P()
                if (providerChanged || setProvider === empty) {
                    setProvider = viewModel::setTtsProvider
                    composer.k0(setProvider)
                }
                composer.q(false)
                composer.a0(1553230678)
                val engineChanged = composer.h(viewModel)
                var setAndroidEngine = composer.P()
                if (engineChanged || setAndroidEngine === empty) {
                    setAndroidEngine = viewModel::setTtsAndroidEngine
                    composer.k0(setAndroidEngine)
                }
                composer.q(false)
                composer.a0(1553233107)
                val rateChanged = composer.h(viewModel)
                var setSpeechRate = composer.P()
                if (rateChanged || setSpeechRate === empty) {
                    setSpeechRate = viewModel::setTtsSpeechRate
                    composer.k0(setSpeechRate)
                }
                composer.q(false)
                composer.a0(1553235278)
                val pitchChanged = composer.h(viewModel)
                var setPitch = composer.P()
                if (pitchChanged || setPitch === empty) {
                    setPitch = viewModel::setTtsPitch
                    composer.k0(setPitch)
                }
                composer.q(false)
                composer.a0(1553240533)
                val openAiKeyChanged = composer.h(viewModel)
                var setOpenAiApiKey = composer.P()
                if (openAiKeyChanged || setOpenAiApiKey === empty) {
                    setOpenAiApiKey = viewModel::setTtsOpenAiApiKey
                    composer.k0(setOpenAiApiKey)
                }
                composer.q(false)
                composer.a0(1553242964)
                val openAiVoiceChanged = composer.h(viewModel)
                var setOpenAiVoice = composer.P()
                if (openAiVoiceChanged || setOpenAiVoice === empty) {
                    setOpenAiVoice = viewModel::setTtsOpenAiVoice
                    composer.k0(setOpenAiVoice)
                }
                composer.q(false)
                composer.a0(1553245364)
                val openAiModelChanged = composer.h(viewModel)
                var setOpenAiModel = composer.P()
                if (openAiModelChanged || setOpenAiModel === empty) {
                    setOpenAiModel = viewModel::setTtsOpenAiModel
                    composer.k0(setOpenAiModel)
                }
                composer.q(false)
                composer.a0(1553247929)
                val elevenLabsKeyChanged = composer.h(viewModel)
                var setElevenLabsApiKey = composer.P()
                if (elevenLabsKeyChanged || setElevenLabsApiKey === empty) {
                    setElevenLabsApiKey = viewModel::setTtsElevenLabsApiKey
                    composer.k0(setElevenLabsApiKey)
                }
                composer.q(false)
                composer.a0(1553250682)
                val elevenLabsVoiceChanged = composer.h(viewModel)
                var setElevenLabsVoiceId = composer.P()
                if (elevenLabsVoiceChanged || setElevenLabsVoiceId === empty) {
                    setElevenLabsVoiceId = viewModel::setTtsElevenLabsVoiceId
                    composer.k0(setElevenLabsVoiceId)
                }
                composer.q(false)
                composer.a0(1553253400)
                val elevenLabsModelChanged = composer.h(viewModel)
                var setElevenLabsModel = composer.P()
                if (elevenLabsModelChanged || setElevenLabsModel === empty) {
                    setElevenLabsModel = viewModel::setTtsElevenLabsModel
                    composer.k0(setElevenLabsModel)
                }
                composer.q(false)
                composer.a0(1553255799)
                val bargeInChanged = composer.h(viewModel)
                var setBargeInEnabled = composer.P()
                if (bargeInChanged || setBargeInEnabled === empty) {
                    setBargeInEnabled = viewModel::setTtsBargeInEnabled
                    composer.k0(setBargeInEnabled)
                }
                composer.q(false)
                composer.a0(1553258172)
                val continuousChanged = composer.h(viewModel)
                var setContinuous = composer.P()
                if (continuousChanged || setContinuous === empty) {
                    setContinuous = viewModel::setContinuousConversation
                    composer.k0(setContinuous)
                }
                composer.q(false)
                composer.a0(1553347575)
                val wordsChanged = composer.h(viewModel)
                var unknownWords = composer.P()
                if (wordsChanged || unknownWords === empty) {
                    // A bound reference to a suspending view-model method. `SettingsScreen`
                    // receives it as a suspend function taking a wake-word language and a string.
                    unknownWords = viewModel::unknownWakeWordWords
                    composer.k0(unknownWords)
                }
                composer.q(false)
                // Read after the setters, but from the same `uiState` as the other fields.
                val favoriteModels = (uiState.value as SettingsState).favoriteModels
                composer.a0(1553389750)
                val favoriteChanged = composer.h(viewModel)
                var toggleFavorite = composer.P()
                if (favoriteChanged || toggleFavorite === empty) {
                    toggleFavorite = viewModel::toggleFavoriteModel
                    composer.k0(toggleFavorite)
                }
                composer.q(false)
                composer.a0(1553237201)
                // The preview action depends on the player, the view model and the sample text. A
                // new player instance therefore yields a new action bound to it.
                val speakChanged = composer.h(previewPlayer) or composer.h(viewModel) or composer.f(previewText)
                var speakAction = composer.P()
                if (speakChanged || speakAction === empty) {
                    speakAction = SpeechActions(previewPlayer, viewModel, previewText, 1)
                    composer.k0(speakAction)
                }
                val onPreview = speakAction as () -> Unit
                composer.q(false)
                composer.a0(1553263038)
                // In this form `installedState`, `ttsState`, `application` and `downloadsState`
                // hold the model store, downloader, installer and `onModelsChanged`. The first
                // three are compared as function values, then cast to their own types when the
                // callback is built.
                val storeAction = installedState as () -> Any?
                val storeChanged = composer.f(storeAction)
                val downloaderAction = ttsState as () -> Any?
                val downloaderChanged = storeChanged or composer.f(downloaderAction)
                val installerAction = application as () -> Any?
                val installerChanged = downloaderChanged or composer.f(installerAction) or composer.h(context)
                // Every check is joined with `or`, so all of them run. A change in any provider,
                // the context, `uiState` or `viewModel` rebuilds `ModelActionCallback`.
                val modelChanged = composer.f(downloadsState as () -> Any?) or installerChanged or
                    composer.f(uiState) or composer.h(viewModel)
                var modelAction = composer.P()
                if (modelChanged || modelAction === empty) {
                    modelAction = ModelActionCallback(
                        storeAction as ModelStore,
                        downloaderAction as ModelDownloader,
                        installerAction as ModelInstaller,
                        context,
                        downloadsState as () -> Any?,
                        viewModel,
                        uiState
                    )
                    composer.k0(modelAction)
                }
                val onModelAction = modelAction as (Any?) -> Unit
                composer.q(false)
                composer.a0(1553340090)
                // Both wake-word callbacks capture `onOpenSettings`. They are rebuilt whenever
                // that cached action is replaced, which happens when `uiState`, `context` or
                // `viewModel` changes.
                val wakeWordChanged = composer.h(viewModel) or composer.f(onOpenSettings)
                var wakeWordAction = composer.P()
                if (wakeWordChanged || wakeWordAction === empty) {
                    wakeWordAction = ViewModelActionCallback(viewModel, 2, onOpenSettings)
                    composer.k0(wakeWordAction)
                }
                val onWakeWordAction = wakeWordAction as (Any?, Any?) -> Unit
                composer.q(false)
                composer.a0(1553350386)
                val wakeWordToggleChanged = composer.h(viewModel) or composer.f(onOpenSettings)
                var wakeWordToggle = composer.P()
                if (wakeWordToggleChanged || wakeWordToggle === empty) {
                    wakeWordToggle = ViewModelCallback(viewModel, 18, onOpenSettings)
                    composer.k0(wakeWordToggle)
                }
                val onWakeWordToggle = wakeWordToggle as (Any?) -> Unit
                composer.q(false)
                composer.a0(1553355776)
                val firstStateChanged = composer.h(viewModel) or composer.f(uiState)
                var firstStateAction = composer.P()
                if (firstStateChanged || firstStateAction === empty) {
                    // Two `SettingsStateAction` objects share the same view model and state and
                    // differ only in the selector, 1 here and 0 below. Swapping the selectors
                    // swaps which screen callback receives each.
                    firstStateAction = SettingsStateAction(viewModel, uiState, 1)
                    composer.k0(firstStateAction)
                }
                val onFirstStateAction = firstStateAction as () -> Unit
                composer.q(false)
                composer.a0(1553359558)
                val secondStateChanged = composer.h(viewModel) or composer.f(uiState)
                var secondStateAction = composer.P()
                if (secondStateChanged || secondStateAction === empty) {
                    secondStateAction = SettingsStateAction(viewModel, uiState, 0)
                    composer.k0(secondStateAction)
                }
                val onSecondStateAction = secondStateAction as () -> Unit
                composer.q(false)
                composer.a0(1553363845)
                val contextActionChanged = composer.h(viewModel) or composer.h(context) or composer.f(uiState)
                var contextAction = composer.P()
                if (contextActionChanged || contextAction === empty) {
                    // This overload takes `viewModel` before `context`, and it is rebuilt on
                    // changes to `viewModel`, `context` or `uiState`.
                    contextAction = SettingsContextAction(viewModel, context, uiState)
                    composer.k0(contextAction)
                }
                val onContextAction = contextAction as () -> Unit
                composer.q(false)
                composer.a0(1553377834)
                val firstValueChanged = composer.h(viewModel)
                var firstValueCallback = composer.P()
                if (firstValueChanged || firstValueCallback === empty) {
                    // Selector 0 here and 1 below distinguish the two `SettingsValueCallback`
                    // objects, each tied only to `viewModel`.
                    firstValueCallback = SettingsValueCallback(viewModel, 0)
                    composer.k0(firstValueCallback)
                }
                val onFirstValue = firstValueCallback as (Any?) -> Unit
                composer.q(false)
                composer.a0(1553382975)
                val pairChanged = composer.h(viewModel)
                var pairCallback = composer.P()
                if (pairChanged || pairCallback === empty) {
                    // Rebuilt only when `viewModel` changes, then passed to the screen as a
                    // two-argument callback.
                    pairCallback = b4.B_2(2, viewModel)
                    composer.k0(pairCallback)
                }
                val onPairCallback = pairCallback as (Any?, Any?) -> Unit
                composer.q(false)
                composer.a0(1553392393)
                val secondValueChanged = composer.h(viewModel)
                var secondValueCallback = composer.P()
                if (secondValueChanged || secondValueCallback === empty) {
                    secondValueCallback = SettingsValueCallback(viewModel, 1)
                    composer.k0(secondValueCallback)
                }
                val onSecondValue = secondValueCallback as (Any?) -> Unit
                composer.q(false)
                composer.a0(1553395920)
                val navChanged = composer.h(navHost)
                var navigateUp = composer.P()
                if (navChanged || navigateUp === empty) {
                    // Rebuilt only when `navHost` changes; the screen receives it as its
                    // navigate-up action.
                    navigateUp = NavigateUpAction(navHost, 0)
                    composer.k0(navigateUp)
                }
                val onNavigateUp = navigateUp as () -> Unit
                composer.q(false)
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
                    composer, 0, 0, 0, 0, 0, 0, 0, 0
                )
            }
        }
    }
}
