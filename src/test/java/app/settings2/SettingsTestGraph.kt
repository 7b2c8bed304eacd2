/*
 * The provider settings view model built as the dependency graph builds it (DefinitionDispatcher
 * kind 28) on the app's settings, for the settings tests.
 */
package app.settings2

import app.agent.AgentController
import app.agent.AgentSettings
import app.language.LanguageModelStore
import app.language.LanguageSource
import app.language.ModelState
import app.language.VoiceSettings
import app.runtime.AppSecrets
import app.runtime.HttpSetup
import app.runtime.ProviderConfigWriter
import app.sync.CatalogViewModel
import app.sync.ProviderCache
import app.sync.StatusStrings
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

fun settingsViewModel(app: AndCodeApplication): ProviderSettingsViewModel {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // No speech models here: the voice part's source is not in the build yet.
    val languages = object : LanguageSource {
        override val state = MutableStateFlow<Map<String, ModelState>>(emptyMap())
        override var job: Job? = null
        override val scope = scope
        override val store = object : LanguageModelStore {
            override fun fileFor(key: String) = File(app.filesDir, key)
            override fun exists(key: String) = fileFor(key).exists()
        }
        override suspend fun download(language: VoiceSettings, key: String) = Unit
    }
    val agents = AgentController(AgentSettings(app.settings.prefs), null, emptyList())
    val cacheDir = File(app.filesDir, "catalog-cache")
    val json = Json { ignoreUnknownKeys = true }
    val sync = CatalogViewModel(agents, scope, ProviderCache(cacheDir, json, 1), ProviderCache(cacheDir, json, 0), StatusStrings(app))
    return ProviderSettingsViewModel(sync, app.settingsRepository, AppSecrets(app.settings), ProviderConfigWriter(app.settings),
        app.settings, agents, languages, "", "", HttpSetup(OkHttpClient()), "", "", "")
}
