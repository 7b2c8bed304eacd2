/*
 * The wake word's language model download from the voice settings: ProviderSettingsViewModel,
 * built as the app builds it, fetches through DownloadService from stubs/speech.
 */
package app.download

import com.dalvaro.andcode.testing.idleUntil
import androidx.test.core.app.ApplicationProvider
import app.agent.AgentController
import app.agent.AgentSettings
import app.audio.SpeechStub
import app.language.ModelMissing
import app.language.ModelReady
import app.language.VoiceSettings
import app.runtime.AppSecrets
import app.runtime.HttpSetup
import app.runtime.ProviderConfigWriter
import app.settings2.ProviderSettingsViewModel
import app.sync.CatalogViewModel
import app.sync.ProviderCache
import app.sync.StatusStrings
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakeWordModelDownloadTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = SpeechStub()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /** DefinitionDispatcher kinds 19 and 28. */
    private fun viewModel(): ProviderSettingsViewModel {
        val agents = AgentController(AgentSettings(app.settings.prefs), null, emptyList())
        val cacheDir = File(app.filesDir, "catalog-cache")
        val json = Json { ignoreUnknownKeys = true }
        val sync = CatalogViewModel(agents, app.applicationScope, ProviderCache(cacheDir, json, 1), ProviderCache(cacheDir, json, 0), StatusStrings(app))
        return ProviderSettingsViewModel(sync, app.settingsRepository, AppSecrets(app.settings), ProviderConfigWriter(app.settings),
            app.settings, agents, DownloadService(app, app.applicationScope, OkHttpClient()), "", "", HttpSetup(OkHttpClient()), "", "", "")
    }

    private fun await(done: () -> Boolean) = idleUntil(20_000, done = done)

    @Test
    fun languageModelIsDownloadedAndStored() {
        val vm = viewModel()
        vm.loadLanguageModels(VoiceSettings("en"))
        await { vm.uiState.value.wakeWordModelStates["en"] == ModelReady }
        assertTrue(File(app.filesDir, "speech-models/en/en_dict").length() > 0)
    }

    @Test
    fun languageWithoutAModelStaysMissing() {
        val vm = viewModel()
        vm.loadLanguageModels(VoiceSettings("xx"))
        await { vm.uiState.value.wakeWordModelStates["xx"] == ModelMissing }
        assertTrue(!File(app.filesDir, "speech-models/xx").exists())
    }
}
