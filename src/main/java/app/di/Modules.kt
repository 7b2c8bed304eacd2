/*
 * The Koin modules that AndCodeApplication.onCreate starts (as AppLambda kind 0 would): appModule
 * binds the shared objects that DefinitionDispatcher's kinds build, screenModule the view models.
 * Where AndCodeApplication already holds the object (kinds 1 to 4, 7 to 11, 13, 19, 20, 23) the
 * definition hands out that one instance, so Koin and the application never hold two copies; the
 * other kinds run DefinitionDispatcher's body. Kind 27 stays built here: the string its body reads
 * (2131755534) has no resource. The kind each definition stands for is named beside it.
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
import app.sync.PullRequestStatusCache
import app.syncview.SyncViewModel
import app.chat.ChatSessionViewModel
import app.permission.PermissionNotifier
import app.settings.AndroidHostImpl
import app.settings.DefinitionDispatcher
import com.dalvaro.andcode.core.api.GitHubApiClient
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
    single { DefinitionDispatcher(5)(this, it) as GitHubApiClient } // kind 5
    single { DefinitionDispatcher(6)(this, it) as SessionStore } // kind 6
    single<PullRequestStatusCache> { app.pullRequestStatusRepository } // kind 7
    single<CatalogViewModel> { app.syncController } // kind 8
    single<SyncService> { app.syncService } // kind 9
    single<PreferenceStore> { app.settings } // kind 10
    single<AppSettingsRepository> { app.settingsRepository } // kind 11
    single { DefinitionDispatcher(12)(this, it) as AndroidHostImpl } // kind 12
    single<PermissionNotifier> { app.agentEventNotifier } // kind 13
    single { DefinitionDispatcher(14)(this, it) as ChatLabels } // kind 14
    single { DefinitionDispatcher(15)(this, it) as StatusStrings } // kind 15
    single { DefinitionDispatcher(16)(this, it) as AppSecrets } // kind 16
    single { DefinitionDispatcher(17)(this, it) as ProviderConfigWriter } // kind 17
    single { DefinitionDispatcher(18)(this, it) as File } // kind 18
    single<DownloadService> { app.downloadService } // kind 19
    single<OkHttpClient> { app.provideSingleton() } // kind 20
    single { DefinitionDispatcher(21)(this, it) as ShellCommandRunner } // kind 21
    single<LocalRuntimeInstaller> { app.localRuntime.installer } // kind 23
    single<LocalRuntimeManager> { app.localRuntime } // kind 1
    // No kind builds the usage cache.
    single<MessageCache> { app.messageCache }
}

val screenModule = module {
    // kind 27
    viewModel {
        WorkspaceViewModel(get<AgentController>(), get<CatalogViewModel>(), get<LocalRuntimeManager>(),
            get<LocalRuntimeController>(), get<PreferenceStore>(), File(androidContext().filesDir, "runtime/workspace"),
            androidContext().getString(com.dalvaro.andcode.R.string.connection_missing_address))
    }
    viewModel { DefinitionDispatcher(26)(this, it) as ChatSessionViewModel } // kind 26
    viewModel { DefinitionDispatcher(28)(this, it) as ProviderSettingsViewModel } // kind 28
    viewModel { DefinitionDispatcher(29)(this, it) as SyncViewModel } // the else kind
}
