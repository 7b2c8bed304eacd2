/*
 * The Koin modules that AndCodeApplication.onCreate starts (as AppLambda kind 0 would): appModule
 * binds the shared objects that DefinitionDispatcher's kinds build, each to the one instance
 * AndCodeApplication already holds (or builds as that kind does from those instances), so Koin and
 * the application never hold two copies; screenModule builds the view models. The kind each
 * definition stands for is named beside it. DefinitionDispatcher itself is not in the build yet
 * (its kinds 1, 3, 5, 7, 9, 12, 13, 22, 24 to 26 and 29 name classes that don't exist or don't
 * compile), so its kinds are bound here directly: to the application's instance where it holds
 * one (kinds 2, 3, 8, 9, 10, 11, 23), else built from existing classes as the kind builds them.
 * Kinds 1, 5, 7, 12, 13, 22, 24 to 26 and 29 have no definition yet.
 */
package app.di

import app.adb.discovery.WorkspaceViewModel
import app.agent.AgentController
import app.download.DownloadService
import app.preferences.PreferenceStore
import app.runtime.AppSecrets
import app.runtime.HttpSetup
import app.runtime.LocalRuntimeController
import app.runtime.LocalRuntimeInstaller
import app.runtime.ProviderConfigWriter
import app.runtime.ShellCommandRunner
import app.settings.AppSettingsRepository
import app.settings2.ProviderSettingsViewModel
import app.sync.CatalogViewModel
import app.sync.ChatLabels
import app.sync.MessageCache
import app.sync.SessionStore
import app.sync.StatusStrings
import app.sync.SyncService
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.core.scope.Scope
import org.koin.dsl.module

private val Scope.app: AndCodeApplication get() = androidContext().applicationContext as AndCodeApplication

val appModule = module {
    single<LocalRuntimeController> { app.localRuntimeController } // kind 2
    single<AgentController> { app.agentController } // kind 3
    single<CoroutineScope> { app.applicationScope } // kind 4
    single<SessionStore> { get<PreferenceStore>() } // kind 6
    single<CatalogViewModel> { app.syncController } // kind 8
    single<SyncService> { app.syncService } // kind 9
    single<PreferenceStore> { app.settings } // kind 10
    single<AppSettingsRepository> { app.settingsRepository } // kind 11
    single { ChatLabels(androidContext()) } // kind 14
    single { StatusStrings(androidContext()) } // kind 15
    single { AppSecrets(get<PreferenceStore>()) } // kind 16
    single { ProviderConfigWriter(get<PreferenceStore>()) } // kind 17
    single { File(androidContext().filesDir, "runtime") } // kind 18
    single<DownloadService> { app.downloadService } // kind 19
    single<OkHttpClient> { app.provideSingleton() } // kind 20
    single { ShellCommandRunner() } // kind 21
    single<LocalRuntimeInstaller> { app.localRuntime.installer } // kind 23
    // No kind builds these: the on-device runtime (what kind 1's RuntimeEnvironment stands for) and the usage cache.
    single<LocalRuntimeManager> { app.localRuntime }
    single<MessageCache> { app.messageCache }
}

val screenModule = module {
    // kind 27
    viewModel {
        WorkspaceViewModel(get<AgentController>(), get<CatalogViewModel>(), get<LocalRuntimeManager>(),
            get<LocalRuntimeController>(), get<PreferenceStore>(), File(androidContext().filesDir, "runtime/workspace"),
            androidContext().getString(com.dalvaro.andcode.R.string.connection_missing_address))
    }
    // kind 28
    viewModel {
        ProviderSettingsViewModel(
            get<CatalogViewModel>(),
            get<AppSettingsRepository>(),
            get<AppSecrets>(),
            get<ProviderConfigWriter>(),
            get<PreferenceStore>(),
            get<AgentController>(),
            get<DownloadService>(),
            androidContext().getString(2131756088),
            androidContext().getString(2131756081),
            HttpSetup(get<OkHttpClient>()),
            androidContext().getString(2131756077),
            androidContext().getString(2131756074),
            androidContext().getString(2131756075))
    }
}
