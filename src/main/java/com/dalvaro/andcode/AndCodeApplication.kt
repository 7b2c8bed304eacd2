/*
 * The application object that the code casts its context to. It creates on start the services
 * the app's files call here.
 */
package com.dalvaro.andcode

import android.app.Application
import android.net.nsd.NsdManager
import app.schedule.ScheduleAlarms
import app.schedule.ScheduleRepository
import app.schedule.ScheduleStore
import com.dalvaro.andcode.feature.schedule.ScheduleNotifier
import android.os.Build
import app.agent.AgentController
import app.agent.AgentSettings
import app.context.AppContext
import app.runtime.AgentRuntime
import app.runtime.AntigravityBackend
import app.runtime.ClaudeCodeProvider
import app.runtime.CodexInstaller
import app.runtime.CommandRunner
import app.runtime.ProjectContext
import app.runtime.SessionRepository
import app.settings.SecretStore
import app.permission.PermissionNotifier
import app.bridge.WirelessAdbConnector
import app.runtime.AdbClient
import app.runtime.EventSource2
import app.runtime.LocalRuntimeInstaller
import app.runtime.ShellCommandRunner
import app.session.stream.SettingsReader
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import app.preferences.PreferenceStore
import app.settings.AppSettingsRepository
import app.runtime.LocalRuntimeController
import app.sync.CatalogViewModel
import app.sync.ChatLabels
import app.sync.MessageCache
import app.sync.ProviderCache
import app.sync.StatusStrings
import app.sync.SyncService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import app.di.appModule
import app.di.screenModule
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class AndCodeApplication : Application() {
    /** The app's preferences file; the settings repository below reads and writes through it. */
    val settings: PreferenceStore by lazy { PreferenceStore(this) }

    /** The one settings repository, so every screen observes the same StateFlow. */
    @get:JvmName("settingsRepository")
    val settingsRepository: AppSettingsRepository by lazy { AppSettingsRepository(settings) }

    /** The app-wide scope the runtime layer's jobs run in (one failing job leaves the others). */
    val applicationScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    /**
     * The runtimes (one per saved connection, then the on-device runtime and the CLI agents as
     * their areas join) and the selected one, as DefinitionDispatcher kind 3 builds it.
     */
    val agentController: AgentController by lazy { AgentController(AgentSettings(settings.prefs), localAgent, cliAgents) }

    /** The on-device runtime under filesDir/runtime, which LocalRuntimeService drives. */
    val localRuntime: LocalRuntimeManager by lazy {
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
        LocalRuntimeManager(this, LocalRuntimeInstaller(this, File(filesDir, "runtime"), abi, ShellCommandRunner(), SettingsReader(settings, 3)),
            app.runtime.ProviderConfigWriter(settings), app.runtime.AppSecrets(settings))
    }

    /** What the local runtime's diagnostics report reads (ReportBuilder). */
    val localRuntimeDiagnosticsCollector: app.runtime.LocalRuntimeDiagnosticsCollector by lazy {
        app.runtime.LocalRuntimeDiagnosticsCollector(this, localRuntime)
    }

    /** The OpenCode server of [localRuntime] as a runtime (id local-android). */
    val localAgent: EventSource2 by lazy { EventSource2(localRuntime, getString(R.string.local_runtime_name)) }

    /**
     * Variables every CLI agent process gets, from the setting `cli_environment` (a JSON object of
     * names and values; none by default), e.g. ANTHROPIC_BASE_URL and ANTHROPIC_API_KEY for Claude
     * Code.
     */
    fun cliEnvironment(): Map<String, String> =
        settings.prefs.getString("cli_environment", null)
            ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?.mapValues { (it.value as? JsonPrimitive)?.content.orEmpty() }.orEmpty()

    /** Antigravity (the agy CLI) in [localRuntime]'s guest. */
    val antigravityBackend: AntigravityBackend by lazy {
        AntigravityBackend(CommandRunner(localRuntime.installer.baseDir, localRuntime.installer::installedRuntime, ::cliEnvironment))
    }

    /** Codex (codex app-server) in [localRuntime]'s guest. */
    val codexTarget: ProjectContext by lazy {
        ProjectContext(CodexInstaller(localRuntime.installer.baseDir, localRuntime.installer::installedRuntime, ::cliEnvironment), AppContext(this))
    }

    /** Claude Code in [localRuntime]'s guest; terminal sessions are imported when the setting allows it. */
    val claudeCode: ClaudeCodeProvider by lazy {
        ClaudeCodeProvider(
            SessionRepository(localRuntime.installer.baseDir, localRuntime.installer::installedRuntime, ::cliEnvironment),
            AppContext(this),
            SecretStore(MutableStateFlow("sonnet")),
        ) { settingsRepository.settings.value.claudeImportTerminalSessions }
    }

    /** The workspace's Claude Code session: its sign-in state is ClaudeCodeManagement's, a sign-out reads it again. */
    val sessionInternals: app.runtime.SessionInternals by lazy {
        val management = claudeCode.host.management
        app.runtime.SessionInternals(
            localRuntime.installer.baseDir, localRuntime.installer::installedRuntime, ::cliEnvironment,
            { agentController.activeRuntime.value?.id }, management.signIn,
        ) { management.refresh() }
    }

    /** The CLI agent runtimes, in the order DefinitionDispatcher kind 3 lists its backends. */
    val cliAgents: List<AgentRuntime> by lazy { listOf(antigravityBackend, codexTarget, claudeCode) }

    /** The sync controller of the selected runtime, with its two caches under filesDir/catalog-cache (kind 8). */
    val syncController: CatalogViewModel by lazy {
        val cacheDir = File(filesDir, "catalog-cache")
        val json = Json { ignoreUnknownKeys = true }
        CatalogViewModel(agentController, applicationScope, ProviderCache(cacheDir, json, 1),
            ProviderCache(cacheDir, json, 0), StatusStrings(this))
    }

    /**
     * This device's Wireless debugging through adb (pair, connect, disconnect, discovery); its state
     * is the Android-control state. adb runs in the system shell, the folder that the setting
     * `adb_path` names first on PATH.
     */
    private val adbClient: AdbClient by lazy {
        AdbClient(AdbClient.SystemShell({ settings.prefs.getString("adb_path", null) }), AdbClient.PortStore(settings.prefs),
            AdbClient.Messages(this)) { getSystemService(NsdManager::class.java) }
    }

    fun androidControl(): AdbClient = adbClient

    /** The on-device runtime the chats run on; appStartup pairs its state with [androidControl]'s. */
    fun chatRuntime(): LocalRuntimeManager = localRuntime

    /** The on-device runtime's environment (runtimeStateCoroutine). */
    fun runtimeEnvironment(): LocalRuntimeManager = localRuntime

    /** Device automation of the Android-control bridge: adb on [androidControl]'s connection, accessibility. */
    val wirelessAdbConnector: WirelessAdbConnector by lazy {
        WirelessAdbConnector(this, { adbClient.state.value }, { ms, command -> adbClient.commandRunner.run(ms / 1000, command) },
            { Thread.sleep(it) })
    }

    fun runtimeRegistry(): AgentController = agentController

    /** The agent notifications: permission requests, questions, finished and stalled sessions. */
    val agentEventNotifier: PermissionNotifier by lazy { PermissionNotifier(this) }

    fun sessionNotifier(): PermissionNotifier = agentEventNotifier

    fun permissionTracker(): PermissionNotifier = agentEventNotifier

    /** The schedules and their runs (filesDir/schedules.json), their alarms, and what the screens change. */
    private val scheduleStore: ScheduleStore by lazy { ScheduleStore(File(filesDir, "schedules.json")) }
    private val scheduleAlarms: ScheduleAlarms by lazy { ScheduleAlarms(this, { scheduleStore.schedules.value }) }
    val scheduleRepository: ScheduleRepository by lazy { ScheduleRepository(this, scheduleStore, scheduleAlarms) }
    private val scheduleNotifier: ScheduleNotifier by lazy { ScheduleNotifier(this) }

    fun scheduleAlarms(): ScheduleAlarms = scheduleAlarms

    fun scheduleNotifier(): ScheduleNotifier = scheduleNotifier

    /** The token and cost usage of sessions, read from the runtimes that own them. */
    val messageCache: MessageCache by lazy { MessageCache({ agentController.runtimes.value }) }

    /** What screens and the startup jobs hold of the on-device runtime (DefinitionDispatcher kind 2). */
    val localRuntimeController: LocalRuntimeController by lazy { LocalRuntimeController(this) }

    /** Shell commands run in the on-device runtime's Linux environment (WorkspaceCommandRunner). */
    val commandRunner: app.runtime.LocalCommandRunner by lazy { app.runtime.LocalCommandRunner(localRuntime) }

    /** What starts the on-device runtime when the app starts, the device has booted or the app was updated. */
    fun startupService(): LocalRuntimeController = localRuntimeController

    /** The session monitor of the selected runtime, which notifies what waits on the user (DefinitionDispatcher kind 9). */
    val syncService: SyncService by lazy {
        SyncService(agentController, applicationScope, ChatLabels(this),
            onPermissionAsked = app.session.stream.RequestHandler(agentEventNotifier, 0),
            onSessionIdle = app.session.stream.RequestHandler(agentEventNotifier, 1),
            onQuestionAsked = app.session.stream.RequestHandler(agentEventNotifier, 2))
    }

    /**
     * A new workspace and connection view model, built as DefinitionDispatcher kind 27 does: the
     * runtimes, the sync controller, the local runtime, the workspace folder filesDir/runtime/workspace
     * and the text an empty connection address gives.
     */
    internal fun newWorkspaceViewModel(): app.adb.discovery.WorkspaceViewModel = app.adb.discovery.WorkspaceViewModel(
        agentController, syncController, localRuntime, app.runtime.LocalRuntimeController(this), settings,
        File(filesDir, "runtime/workspace"), getString(R.string.connection_missing_address))

    /** The HTTP client the app's services share (DefinitionDispatcher kind 20). */
    private val sharedHttpClient: OkHttpClient by lazy { OkHttpClient() }

    fun provideSingleton(): OkHttpClient = sharedHttpClient

    /** The client for public downloads (DefinitionDispatcher kind 1): the shared one. */
    val publicHttpClient: OkHttpClient get() = sharedHttpClient

    /**
     * The LLMcode account: its session in the preferences, the llmcode key and opencode.json
     * entries through the settings, the runtimes to push the provider to, and the app language
     * reduced to "en" or "ru" as AppValueSupplier case 6 does.
     */
    val authRepository: app.account.AuthRepository by lazy {
        app.account.AuthRepository(app.account.LlmcodeApi(provideSingleton()), app.storage.PreferenceStore(settings.prefs),
            app.runtime.ProviderKeyStore(settings), app.runtime.ProviderConfigWriter(settings), settingsRepository, agentController,
            syncController, {
                val language = settingsRepository.settings.value.language
                val locale = if (language == "system") java.util.Locale.getDefault() else java.util.Locale.forLanguageTag(language)
                if (locale.language != "en") "ru" else "en"
            })
    }

    /**
     * The pull requests of chat sessions and their GitHub status (DefinitionDispatcher kinds 5-7): the
     * GitHub client signs in with the stored token read through the preference reader; the store of
     * each session's pull requests is the preferences. Backoff stays off: its source (kind 7's
     * ProviderInitializer kind 0) is not known.
     */
    val pullRequestStatusRepository: app.sync.PullRequestStatusCache by lazy {
        app.sync.PullRequestStatusCache(
            com.dalvaro.andcode.core.api.GitHubApiClient(app.session.stream.SettingsReader(settings, 0), provideSingleton()),
            applicationScope, settings) { false }
    }

    /** The speech language models (DefinitionDispatcher kind 19), in filesDir/speech-models. */
    val downloadService: app.download.DownloadService by lazy {
        app.download.DownloadService(this, applicationScope, provideSingleton())
    }

    /**
     * A new provider settings view model, built as DefinitionDispatcher kind 28 does: the sync
     * controller, the app settings and their store, the runtimes, the speech language models and the
     * five messages of the provider settings.
     */
    internal fun newProviderSettingsViewModel(): app.settings2.ProviderSettingsViewModel = app.settings2.ProviderSettingsViewModel(
        syncController, settingsRepository, app.runtime.AppSecrets(settings), app.runtime.ProviderConfigWriter(settings), settings,
        agentController, downloadService, getString(R.string.provider_disconnect_rejected), getString(R.string.custom_provider_invalid), app.runtime.HttpSetup(provideSingleton()),
        getString(R.string.custom_provider_fetch_needs_base_url), getString(R.string.custom_provider_fetch_empty), getString(R.string.custom_provider_fetch_failed))

    /** The app settings the settings page and its agent-instructions and project-actions pages edit. */
    fun projectSettingsStore(): AppSettingsRepository = settingsRepository

    /** The runtimes the MCP servers page and the server info page work on. */
    fun serverManager(): AgentController = agentController

    /** The chat the app's places ask the root to open (the inbox opens its chats through it). */
    val chatSession: app.ui2.ChatSessionRequests by lazy { app.ui2.ChatSessionRequests(agentController) }

    /**
     * The stalled-session notifications of the selected runtime's runs (AppValueSupplier's last kind
     * builds it from the session state, the notifier and the runtimes), started in onCreate.
     */
    val stalledSessionWatchdog: watchdog.StalledSessionWatchdog by lazy {
        watchdog.StalledSessionWatchdog(syncService, app.actions.StalledSessionHandler(1, this), agentController,
            agentEventNotifier::cancelStalled)
    }
    /** The session store, synced session list and session selection of the app shell's jobs. */
    fun appContainer(): app.ui2.ChatSessionRequests = chatSession
    fun syncManager(): app.ui2.ChatSessionRequests = chatSession
    fun sessionSelection(): app.ui2.ChatSessionRequests = chatSession

    /** Makes the runtime with this id the selected one. */
    fun switchRuntime(id: String) = agentController.select(id)

    override fun onCreate() {
        super.onCreate()
        // Koin hands out the objects above (app.di.appModule) and the view models. A process holds
        // one Koin: the one a previous application object of the same process started (a new
        // application per test) is stopped first.
        stopKoin()
        startKoin {
            androidContext(this@AndCodeApplication)
            modules(appModule, screenModule)
        }
        // Alarms do not outlive a reboot or a reinstall: every schedule's alarm is set again at start.
        scheduleAlarms.rescheduleAll()
        // The sync controller and the session monitor follow the selected runtime from the start.
        syncController
        syncService
        stalledSessionWatchdog.start(applicationScope)
        // Each time the on-device runtime comes up, its startup commands run in its guest.
        applicationScope.launch {
            app.actions.startupCommandsCoroutine(
                localRuntime.state.map { if (it.status is app.runtime.model.RuntimeRunning) localRuntime.installer.installedRuntime() else null }
                    .distinctUntilChanged(),
                this@AndCodeApplication,
            )
        }
    }

    /** Called only where the process is emulated (Robolectric, between tests): the app's jobs end with it. */
    override fun onTerminate() {
        applicationScope.cancel()
        super.onTerminate()
    }
}
