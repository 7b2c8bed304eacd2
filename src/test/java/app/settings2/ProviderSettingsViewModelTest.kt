package app.settings2

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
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
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.GitHubServer
import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProviderSettingsViewModelTest {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat:The Octocat")
        @get:ClassRule @JvmStatic val opencode = OpenCodeServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** No speech models here: the voice part's source is not in the build yet. */
    private val languages = object : LanguageSource {
        override val state = MutableStateFlow<Map<String, ModelState>>(emptyMap())
        override var job: Job? = null
        override val scope = this@ProviderSettingsViewModelTest.scope
        override val store = object : LanguageModelStore {
            override fun fileFor(key: String) = File(app.filesDir, key)
            override fun exists(key: String) = fileFor(key).exists()
        }
        override suspend fun download(language: VoiceSettings, key: String) = Unit
    }

    /** Built as the dependency graph builds it (DefinitionDispatcher kind 28). */
    private fun viewModel(agents: AgentController = AgentController(AgentSettings(app.settings.prefs), null, emptyList())): ProviderSettingsViewModel {
        val cacheDir = File(app.filesDir, "catalog-cache")
        val json = Json { ignoreUnknownKeys = true }
        val sync = CatalogViewModel(agents, scope, ProviderCache(cacheDir, json, 1), ProviderCache(cacheDir, json, 0), StatusStrings(app))
        return ProviderSettingsViewModel(sync, app.settingsRepository, AppSecrets(app.settings), ProviderConfigWriter(app.settings),
            app.settings, agents, languages, "", "", HttpSetup(OkHttpClient()), "", "", "")
    }

    /** Lets the main looper run the view model's work until [done] holds. */
    private fun <T> awaitState(vm: ProviderSettingsViewModel, done: (SettingsState) -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            done(vm.uiState.value)?.let { return it }
            check(System.currentTimeMillis() < deadline) { "state never came: ${vm.uiState.value}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun gitHubSignInWithTheDeviceCodeListsRepositoriesAndSignsOut() {
        github.createRepo(github.signIn("octocat"), "andcode-demo")
        val vm = viewModel()
        // As the GitHub page's sign-in button does (AssistantActionInvoker kind 16).
        vm.viewModelScope.launch(block = GitHubTokenSaver(vm))
        val device = awaitState(vm) { s -> s.gitHub.device?.takeIf { s.gitHub.isChecking } }
        github.approve(device.userCode, "octocat")
        val signedIn = awaitState(vm) { s -> s.takeIf { it.gitHubConnected && it.gitHub.repos.isNotEmpty() } }
        assertEquals("octocat", signedIn.gitHubLogin)
        assertNull(signedIn.gitHub.device)
        assertEquals(listOf("octocat/andcode-demo"), signedIn.gitHub.repos.map { it.fullName })

        vm.logout()
        val signedOut = awaitState(vm) { s -> s.takeIf { !it.gitHubConnected } }
        assertNull(signedOut.gitHubLogin)
        assertTrue(signedOut.gitHub.repos.isEmpty())
        assertFalse(app.settings.prefs.contains("github_token"))
    }

    @Test
    fun deniedGitHubSignInShowsGitHubsAnswerAndStoresNoToken() {
        val vm = viewModel()
        vm.viewModelScope.launch(block = GitHubTokenSaver(vm))
        github.deny(awaitState(vm) { s -> s.gitHub.device }.userCode)
        assertEquals("access_denied", awaitState(vm) { s -> s.gitHub.err })
        assertFalse(vm.uiState.value.gitHubConnected)
        assertFalse(app.settings.prefs.contains("github_token"))
    }

    @Test
    fun refreshReadsTheOpenCodeCatalogAndSignInMethods() {
        val profiles = listOf(ConnectionProfile("srv", "Server", opencode.baseUrl))
        app.settings.prefs.edit().putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()), profiles)).commit()
        val vm = viewModel()
        vm.refreshProvider()
        val state = awaitState(vm) { s -> s.takeIf { it.catalog != null } }
        assertTrue(state.catalog!!.all.any { it.id == "llmcode" })
        assertEquals(listOf("srv"), state.connections.map { it.id })
        assertNull(state.authMessage)
    }
}
