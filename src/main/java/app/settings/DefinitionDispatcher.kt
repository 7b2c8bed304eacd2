/*
 * Builds the app's Koin-managed objects from one function class whose integer kind chooses the
 * body to run; Koin calls invoke with its resolution Scope as the first argument. Most bodies
 * fetch their collaborators by type through scope.get, so one shared File, CoroutineScope,
 * PreferenceStore, OkHttpClient and RemoteStrings feed many builders. Each lookup needs a matching
 * definition registered in the same Koin module setup, and any chain of lookups must not loop back
 * on itself. The graph runs from basic stores (kinds 10 to 18) through runtime and agent objects
 * (1, 3, 23 to 25) and sync objects (7 to 9) up to the view models (26 to 28 and the else branch).
 */
package app.settings

import com.dalvaro.andcode.R
import android.os.Build
import app.actions.LocalAdbEngine
import app.actions.RuntimeInstallerFactory
import app.adb.discovery.WorkspaceViewModel
import app.agent.AgentBackend
import app.agent.AgentController
import app.agent.AgentSettings
import app.chat.ChatSessionViewModel
import app.chat.RuntimeModelCatalogue
import app.download.DownloadService
import app.permission.PermissionStore
import app.platform.MultiAction
import app.preferences.PreferenceStore
import app.runtime.AntigravityBackend
import app.runtime.AppSecrets
import app.runtime.CommandDefaults
import app.runtime.CommandRunner
import app.runtime.CredentialScanner
import app.runtime.HttpClientWrapper
import app.runtime.HttpSetup
import app.runtime.LocalRuntimeController
import app.runtime.LocalRuntimeInstaller
import app.runtime.PortRuntime
import app.runtime.ProcessLauncher
import app.runtime.ProviderConfigWriter
import app.runtime.PublicClientWrapper
import app.runtime.RemoteRuntimeProvider
import app.runtime.RemoteStrings
import app.runtime.RuntimeEnvironment
import app.runtime.RuntimeHost
import app.runtime.RuntimeLocator
import app.runtime.RuntimeManager
import app.runtime.RuntimeNotifier
import app.runtime.ShellCommandRunner
import app.session.stream.ProviderInitializer
import app.session.stream.RequestHandler
import app.session.stream.SettingsReader
import app.session.stream.StreamEventHandler
import app.settings2.ProviderSettingsViewModel
import app.settings2.createJson
import app.sync.AdbServerMessages
import app.sync.ChatLabels
import app.sync.ProviderCache
import app.sync.PullRequestStatusCache
import app.sync.SessionStore
import app.sync.StatusStrings
import app.sync.SyncController
import app.sync.SyncService
import app.syncview.SyncViewModel
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.core.api.GitHubApiClient
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import app.runtime.defaultPortProbe
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

/** Koin definition bodies; [kind] selects which dependency is built. */
class DefinitionDispatcher(@JvmField val kind: Int) : (Any?, Any?) -> Any {
    /**
     * Returns Any because each kind yields a different type; the caller must cast the result to
     * the type its definition declares, or the cast fails at run time.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Kinds 0 to 28 each have a branch, and any other value, including a negative one, falls
        // to the else branch and builds a SyncViewModel.
        return when (kind) {
            0 -> {
                // Kind 0 is the only body that takes no Scope: p1 must be an AppSettingsRepository
                // and p2 a Boolean, otherwise the casts throw ClassCastException.
                val repo = p1 as AppSettingsRepository
                val enabled = p2 as Boolean
                repo.setEnabled(enabled)
                // Unit is returned because invoke must return a non-null Any even when the body
                // only performs a side effect.
                Unit
            }
            1 -> {
                val scope = p1 as Scope
                val runtimeDir = scope.get<File>()
                // The first entry of SUPPORTED_ABIS is the device's preferred ABI; on an empty
                // array an empty string is passed on instead of null.
                val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
                val client = scope.get<OkHttpClient>()
                val processLauncher = scope.get<ProcessLauncher>()
                // Builds a RuntimeManager locally rather than fetching one from the scope, so
                // every RuntimeEnvironment built here gets its own manager.
                val runtimeManager = RuntimeManager(
                    runtimeDir,
                    abi,
                    LocalAdbEngine(HttpClientWrapper(client), null, 1),
                    AdbServerMessages(2, processLauncher),
                    scope.get<ShellCommandRunner>(),
                    scope.get<RemoteStrings>())
                // The application context must be the app's own Application subclass; any other
                // context type makes this cast throw.
                val application = scope.androidContext().applicationContext as AndCodeApplication
                val remoteRuntimeProvider = RemoteRuntimeProvider(
                    PublicClientWrapper(application.publicHttpClient),
                    runtimeManager)
                // Assembles the RuntimeEnvironment from the runtime directory, the ABI, the
                // installer (kind 23), the PortRuntime (kind 24) and the remote provider built
                // just above.
                RuntimeEnvironment(
                    runtimeDir,
                    abi,
                    scope.get<LocalRuntimeInstaller>(),
                    scope.get<PortRuntime>(),
                    remoteRuntimeProvider,
                    null,
                    scope.get<RemoteStrings>())
            }
            2 -> {
                val scope = p1 as Scope
                // Kind 2 only needs the Android context, so it has no other dependency in the
                // graph.
                LocalRuntimeController(scope.androidContext())
            }
            3 -> {
                val scope = p1 as Scope
                // Kind 3 builds the AgentController, which depends on the RuntimeEnvironment from
                // kind 1 and so on every definition that kind needs.
                val agentSettings = scope.get<AgentSettings>()
                val runtimeEnvironment = scope.get<RuntimeEnvironment>()
                val remoteStrings = scope.get<RemoteStrings>()
                val providerInitializer = ProviderInitializer(scope, 2)
                val runtimeLocator = RuntimeLocator(RuntimeInstallerFactory(scope.get<File>(), 2))
                // The three null arguments are passed as given; the host receives only the
                // environment, strings, initializer and locator built here.
                val runtimeHost = RuntimeHost(
                    runtimeEnvironment,
                    remoteStrings,
                    null,
                    null,
                    null,
                    providerInitializer,
                    runtimeLocator)
                // The same File is requested a second time; both lookups resolve through the
                // scope, so runtimeDir and the File given to RuntimeInstallerFactory come from one
                // definition.
                val runtimeDir = scope.get<File>()
                val installer = scope.get<LocalRuntimeInstaller>()
                // installer::installedRuntime is passed as a bound reference, so CommandRunner
                // queries the installer each time it calls it rather than taking a value fixed
                // now.
                val antigravityBackend = AntigravityBackend(
                    CommandRunner(runtimeDir, installer::installedRuntime, CommandDefaults))
                val codexTarget = (scope.androidContext().applicationContext as AndCodeApplication).codexTarget
                // The backend list order is antigravityBackend first, then the application's
                // codexTarget.
                AgentController(
                    agentSettings,
                    runtimeHost,
                    listOf<AgentBackend>(antigravityBackend, codexTarget))
            }
            4 -> {
                // SupervisorJob keeps one failing child coroutine from cancelling its siblings,
                // and Dispatchers.IO runs work off the main thread; builders 7, 8, 9 and 19 share
                // this scope when it is the scope's CoroutineScope binding.
                CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            5 -> {
                val scope = p1 as Scope
                val preferenceStore = scope.get<PreferenceStore>()
                // The SettingsReader is handed to the API client together with the shared
                // OkHttpClient.
                val tokenReader = SettingsReader(preferenceStore, 0)
                GitHubApiClient(tokenReader, scope.get<OkHttpClient>())
            }
            6 -> {
                val scope = p1 as Scope
                // Kind 6 returns the PreferenceStore itself under the SessionStore type, so both
                // lookups reach the same stored object.
                scope.get<PreferenceStore>() as SessionStore
            }
            7 -> {
                val scope = p1 as Scope
                // Combines the API client (kind 5), the shared coroutine scope (kind 4) and the
                // SessionStore (kind 6).
                PullRequestStatusCache(
                    scope.get<GitHubApiClient>(),
                    scope.get<CoroutineScope>(),
                    scope.get<SessionStore>(),
                    ProviderInitializer(scope, 0))
            }
            8 -> {
                val scope = p1 as Scope
                // Both provider caches below write under filesDir/catalog-cache, so they share one
                // directory and one Json instance.
                val cacheDir = File(scope.androidContext().filesDir, "catalog-cache")
                val json = createJson(ConfigBlock(28))
                val agentController = scope.get<AgentController>()
                val coroutineScope = scope.get<CoroutineScope>()
                // The two ProviderCache objects differ only in their last argument, 1 for the
                // first and 0 for the second, and are passed in that order.
                SyncController(
                    agentController,
                    coroutineScope,
                    ProviderCache(cacheDir, json, 1),
                    ProviderCache(cacheDir, json, 0),
                    scope.get<StatusStrings>())
            }
            9 -> {
                val scope = p1 as Scope
                val permissionStore = scope.get<PermissionStore>()
                val agentController = scope.get<AgentController>()
                val coroutineScope = scope.get<CoroutineScope>()
                // Three StreamEventHandlers share the same PermissionStore, differing only in their
                // integer argument: permission requests, finished turns, questions.
                SyncService(
                    agentController,
                    coroutineScope,
                    scope.get<ChatLabels>(),
                    onPermissionAsked = StreamEventHandler(permissionStore, 0),
                    onSessionIdle = StreamEventHandler(permissionStore, 1),
                    onQuestionAsked = StreamEventHandler(permissionStore, 2))
            }
            10 -> {
                val scope = p1 as Scope
                // Kind 10 is the root store; kinds 6, 11, 16, 17, 23, 24, 26 and 27 all read
                // through it.
                PreferenceStore(scope.androidContext())
            }
            11 -> {
                val scope = p1 as Scope
                // The repository wraps the PreferenceStore, so kinds 0, 26 and 28 see the same
                // settings state.
                AppSettingsRepository(scope.get<PreferenceStore>())
            }
            12 -> {
                val scope = p1 as Scope
                AndroidHostImpl(scope.androidContext())
            }
            13 -> {
                val scope = p1 as Scope
                PermissionStore(scope.androidContext())
            }
            14 -> {
                val scope = p1 as Scope
                ChatLabels(scope.androidContext())
            }
            15 -> {
                val scope = p1 as Scope
                StatusStrings(scope.androidContext())
            }
            16 -> {
                val scope = p1 as Scope
                AppSecrets(scope.get<PreferenceStore>())
            }
            17 -> {
                val scope = p1 as Scope
                ProviderConfigWriter(scope.get<PreferenceStore>())
            }
            18 -> {
                val scope = p1 as Scope
                // Builds filesDir/runtime; the builders that call scope.get of File receive
                // whichever File definition the module binds.
                File(scope.androidContext().filesDir, "runtime")
            }
            19 -> {
                val scope = p1 as Scope
                // The download service shares the app-wide coroutine scope and HTTP client instead
                // of creating its own.
                DownloadService(
                    scope.androidContext(),
                    scope.get<CoroutineScope>(),
                    scope.get<OkHttpClient>())
            }
            20 -> {
                // Returns whatever the application's provideSingleton gives, so its type and
                // lifetime are set by the application class.
                val scope = p1 as Scope
                (scope.androidContext().applicationContext as AndCodeApplication).provideSingleton()
            }
            21 -> {
                ShellCommandRunner()
            }
            22 -> {
                val scope = p1 as Scope
                RuntimeNotifier(scope.androidContext())
            }
            23 -> {
                val scope = p1 as Scope
                val runtimeDir = scope.get<File>()
                // Computed the same way as in kind 1, so the installer and the environment agree
                // on the ABI.
                val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
                val preferenceStore = scope.get<PreferenceStore>()
                // Kind 23 needs only the context, the runtime directory, the ABI, the shell runner
                // and a SettingsReader, so it does not depend on kinds 1 or 24.
                LocalRuntimeInstaller(
                    scope.androidContext(),
                    runtimeDir,
                    abi,
                    scope.get<ShellCommandRunner>(),
                    SettingsReader(preferenceStore, 3))
            }
            24 -> {
                val scope = p1 as Scope
                val preferenceStore = scope.get<PreferenceStore>()
                val appSecrets = scope.get<AppSecrets>()
                val providerConfigWriter = scope.get<ProviderConfigWriter>()
                val runtimeDir = scope.get<File>()
                // The CredentialScanner and the RequestHandler are built fresh here; only the
                // PortRuntime that receives them is returned.
                val credentialScanner = CredentialScanner(runtimeDir, SettingsReader(preferenceStore, 1))
                // RuntimeEnvironment.Companion::defaultPortProbe is passed as a function
                // reference, so PortRuntime calls it when needed instead of getting a precomputed
                // result.
                PortRuntime(
                    runtimeDir,
                    LocalRuntimeManager.Companion::defaultPortProbe,
                    SettingsReader(preferenceStore, 2),
                    RequestHandler(scope, appSecrets, providerConfigWriter, preferenceStore, credentialScanner),
                    ProviderInitializer(scope, 1))
            }
            25 -> {
                val scope = p1 as Scope
                val runtimeDir = scope.get<File>()
                val installer = scope.get<LocalRuntimeInstaller>()
                // Like kind 3, the installer reference is bound, so the launcher reads the
                // installed runtime at call time; 0L is passed as given.
                ProcessLauncher(
                    runtimeDir,
                    installer::installedRuntime,
                    scope.get<ShellCommandRunner>(),
                    0L,
                    scope.get<RemoteStrings>())
            }
            26 -> {
                val scope = p1 as Scope
                val application = scope.androidContext().applicationContext as AndCodeApplication
                val settingsRepository = scope.get<AppSettingsRepository>()
                val preferenceStore = scope.get<PreferenceStore>()
                val pullRequestStatusCache = scope.get<PullRequestStatusCache>()
                // The Codex fast-mode value and the send behaviour are read once here, so the
                // view model starts from the settings as they stand when it is built.
                val codexFastMode = preferenceStore.codexFastMode()
                // Reads the current value of the repository's state flow, which kind 11 must
                // already hold.
                val sendBehavior = settingsRepository.settings.value.sendBehavior
                // The three string resources are read from the context and passed to the view
                // model as firstString, thirdString, secondString, in that order.
                val firstString = scope.androidContext().getString(R.string.chat_error_video_unsupported)
                val secondString = scope.androidContext().getString(R.string.chat_subagent_title)
                val thirdString = scope.androidContext().getString(R.string.chat_attachment_workspace_note)
                // Only the pull request cache, the settings repository, the strings, the settings
                // values and the model catalogue are filled; the other slots keep their defaults.
                ChatSessionViewModel(
                    pullRequestStatusCache = pullRequestStatusCache,
                    settingsRepository = settingsRepository,
                    videoNotSupportedMessage = firstString,
                    workspaceAttachmentNoteTemplate = thirdString,
                    subagentDefaultTitle = secondString,
                    onCodexFastModeChanged = settingsRepository::setCodexFastMode,
                    codexFastMode = codexFastMode,
                    initialSendBehavior = sendBehavior,
                    runtimeCatalogue = MultiAction(application, 1, settingsRepository) as () -> RuntimeModelCatalogue?)
            }
            // Kind 27 pulls in the agent, sync, runtime and local controller objects, so building
            // it resolves most of the graph.
            27 -> {
                val scope = p1 as Scope
                val agentController = scope.get<AgentController>()
                val syncController = scope.get<SyncController>()
                val runtimeEnvironment = scope.get<RuntimeEnvironment>()
                val localRuntimeController = scope.get<LocalRuntimeController>()
                val preferenceStore = scope.get<PreferenceStore>()
                // This path sits inside the same filesDir/runtime folder that kind 18 builds, but
                // it is formed from the context directly rather than fetched from the scope.
                val workspaceDir = File(scope.androidContext().filesDir, "runtime/workspace")
                val workspaceLabel = scope.androidContext().getString(2131755534)
                WorkspaceViewModel(
                    agentController,
                    syncController,
                    runtimeEnvironment,
                    localRuntimeController,
                    preferenceStore,
                    workspaceDir,
                    workspaceLabel)
            }
            28 -> {
                val scope = p1 as Scope
                // Combines seven shared objects, five string resources and a fresh HttpSetup
                // around the shared OkHttpClient.
                ProviderSettingsViewModel(
                    scope.get<SyncController>(),
                    scope.get<AppSettingsRepository>(),
                    scope.get<AppSecrets>(),
                    scope.get<ProviderConfigWriter>(),
                    scope.get<PreferenceStore>(),
                    scope.get<AgentController>(),
                    scope.get<DownloadService>(),
                    scope.androidContext().getString(R.string.provider_disconnect_rejected),
                    scope.androidContext().getString(R.string.custom_provider_invalid),
                    HttpSetup(scope.get<OkHttpClient>()),
                    scope.androidContext().getString(R.string.custom_provider_fetch_needs_base_url),
                    scope.androidContext().getString(R.string.custom_provider_fetch_empty),
                    scope.androidContext().getString(R.string.custom_provider_fetch_failed))
            }
            else -> {
                // Needs both the SyncController (kind 8) and the SyncService (kind 9), and so the
                // agent controller and coroutine scope they use.
                val scope = p1 as Scope
                val syncController = scope.get<SyncController>()
                val syncService = scope.get<SyncService>()
                SyncViewModel(syncController, syncService)
            }
        }
    }
}
