/*
 * The Koin modules that AppLambda (kind 0) hands to startKoin: appModule binds every type that
 * DefinitionDispatcher builds, each to its kind, plus the few collaborators it asks for that no
 * kind builds; screenModule binds the view models.
 */
package app.di

import app.adb.discovery.WorkspaceViewModel
import app.agent.AgentController
import app.agent.AgentSettings
import app.chat.ChatSessionViewModel
import app.download.DownloadService
import app.permission.PermissionStore
import app.preferences.PreferenceStore
import app.runtime.AppSecrets
import app.runtime.LocalRuntimeController
import app.runtime.LocalRuntimeInstaller
import app.runtime.PortRuntime
import app.runtime.ProcessLauncher
import app.runtime.ProviderConfigWriter
import app.runtime.RuntimeEnvironment
import app.runtime.RuntimeNotifier
import app.runtime.ShellCommandRunner
import app.settings.AndroidHostImpl
import app.settings.AppSettingsRepository
import app.settings.DefinitionDispatcher
import app.settings2.ProviderSettingsViewModel
import app.sync.CatalogViewModel
import app.sync.ChatLabels
import app.sync.MessageCache
import app.sync.PullRequestStatusCache
import app.sync.SessionStore
import app.sync.StatusStrings
import app.sync.SyncService
import app.syncview.SyncViewModel
import com.dalvaro.andcode.core.api.GitHubApiClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import org.koin.core.module.dsl.viewModel
import org.koin.core.scope.Scope
import org.koin.dsl.module

@Suppress("UNCHECKED_CAST")
private fun <T> Scope.build(kind: Int): T = DefinitionDispatcher(kind).invoke(this, null) as T

val appModule = module {
    single<RuntimeEnvironment> { build(1) }
    single<LocalRuntimeController> { build(2) }
    single<AgentController> { build(3) }
    single<CoroutineScope> { build(4) }
    single<GitHubApiClient> { build(5) }
    single<SessionStore> { build(6) }
    single<PullRequestStatusCache> { build(7) }
    single<CatalogViewModel> { build(8) }
    single<SyncService> { build(9) }
    single<PreferenceStore> { build(10) }
    single<AppSettingsRepository> { build(11) }
    single<AndroidHostImpl> { build(12) }
    single<PermissionStore> { build(13) }
    single<ChatLabels> { build(14) }
    single<StatusStrings> { build(15) }
    single<AppSecrets> { build(16) }
    single<ProviderConfigWriter> { build(17) }
    single<File> { build(18) }
    single<DownloadService> { build(19) }
    single<OkHttpClient> { build(20) }
    single<ShellCommandRunner> { build(21) }
    single<RuntimeNotifier> { build(22) }
    single<LocalRuntimeInstaller> { build(23) }
    single<PortRuntime> { build(24) }
    single<ProcessLauncher> { build(25) }
    // No kind builds these.
    single { AgentSettings(get<PreferenceStore>().prefs) }
    single { MessageCache({ get<AgentController>().runtimes.value }) }
}

val screenModule = module {
    viewModel<ChatSessionViewModel> { build(26) }
    viewModel<WorkspaceViewModel> { build(27) }
    viewModel<ProviderSettingsViewModel> { build(28) }
    viewModel<SyncViewModel> { build(29) }
}
