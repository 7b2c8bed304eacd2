/*
 * What the provider settings view model shows: the voice and model choices among the app
 * settings, the speech language models, the runtimes and saved connections, the OpenCode provider
 * catalog with its sign-in methods, the workspace path, and the GitHub account with its sign-in
 * form. buildSettingsState makes it from the view model's combined sources; loadInitialState
 * keeps the GitHub account and repositories in step with the stored token.
 */
package app.settings2

import app.language.ModelDownloading
import app.language.ModelState
import app.language.VoiceSettings
import app.runtime.AgentRuntime
import app.settings.Preferences
import com.dalvaro.andcode.core.api.ProviderCatalog
import com.dalvaro.andcode.data.connection.ConnectionProfile
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private val DEFAULTS = Preferences()

data class SettingsState(
    val ttsEnabled: Boolean = DEFAULTS.ttsEnabled,
    val ttsProvider: String = DEFAULTS.ttsProvider,
    val ttsAndroidEngine: String? = DEFAULTS.ttsAndroidEngine,
    val ttsSpeechRate: Float = DEFAULTS.ttsSpeechRate,
    val ttsPitch: Float = DEFAULTS.ttsPitch,
    val ttsOpenAiApiKey: String = DEFAULTS.ttsOpenAiApiKey,
    val ttsOpenAiVoice: String = DEFAULTS.ttsOpenAiVoice,
    val ttsOpenAiModel: String = DEFAULTS.ttsOpenAiModel,
    val ttsElevenLabsApiKey: String = DEFAULTS.ttsElevenLabsApiKey,
    val ttsElevenLabsVoiceId: String = DEFAULTS.ttsElevenLabsVoiceId,
    val ttsElevenLabsModel: String = DEFAULTS.ttsElevenLabsModel,
    val ttsBargeInEnabled: Boolean = DEFAULTS.ttsBargeInEnabled,
    val continuousConversation: Boolean = DEFAULTS.continuousConversation,
    val wakeWordEnabled: Boolean = DEFAULTS.wakeWordEnabled,
    val wakeWord: String = DEFAULTS.wakeWordPhrase,
    val wakeWordSensitivity: Float = DEFAULTS.wakeWordSensitivity,
    val wakeWordLanguage: String? = DEFAULTS.wakeWordModelLanguage,
    /** The language whose speech model the voice settings manage: the wake-word model's, else the device's. */
    val language: VoiceSettings = VoiceSettings(Locale.getDefault().language),
    val wakeWordModelStates: Map<String, ModelState> = emptyMap(),
    /** The runtime the voice assistant talks to (assistant_runtime_id), null for the selected one. */
    val defaultProvider: String? = null,
    val downloadingModelId: String? = null,
    val favoriteModels: Set<String> = DEFAULTS.favoriteModels,
    val selectedProvider: String? = DEFAULTS.providerId,
    val selectedModel: String? = DEFAULTS.modelId,
    /** Whether the agent's permission requests are granted without asking. */
    val permissionGranted: Boolean = DEFAULTS.autoAcceptPermissions,
    val runtimes: List<AgentRuntime> = emptyList(),
    val connections: List<ConnectionProfile> = emptyList(),
    /** The OpenCode runtime's provider catalog, null until loaded. */
    val catalog: ProviderCatalog? = null,
    /** Sign-in methods per provider id, and why they could not be read. */
    val authMethods: Map<String, Any> = emptyMap(),
    val authMessage: String? = null,
    val workspacePath: String? = null,
    val workspaceDraft: String? = null,
    val gitHubConnected: Boolean = false,
    val gitHubLogin: String? = null,
    val gitHub: GitHubLoginState = GitHubLoginState(),
    val errorMessage: String? = null,
)

/**
 * [values] in the order uiState combines them: the list (sync state, app settings, runtimes,
 * connections, catalog), the (retry, draft) pair, the OAuth state, the GitHub form and the
 * language models. The stored GitHub login and workspace path are read here, which is why their
 * writers bump the retry counter.
 */
@Suppress("UNCHECKED_CAST")
internal fun ProviderSettingsViewModel.buildSettingsState(values: Array<out Any?>): SettingsState {
    val sources = values[0] as List<Any?>
    val p = sources[1] as Preferences
    val auth = values[2] as OAuthState
    val models = values[4] as Map<String, ModelState>
    val prefs = prefsWrapper.prefs.prefs
    return SettingsState(
        ttsEnabled = p.ttsEnabled, ttsProvider = p.ttsProvider, ttsAndroidEngine = p.ttsAndroidEngine,
        ttsSpeechRate = p.ttsSpeechRate, ttsPitch = p.ttsPitch, ttsOpenAiApiKey = p.ttsOpenAiApiKey,
        ttsOpenAiVoice = p.ttsOpenAiVoice, ttsOpenAiModel = p.ttsOpenAiModel, ttsElevenLabsApiKey = p.ttsElevenLabsApiKey,
        ttsElevenLabsVoiceId = p.ttsElevenLabsVoiceId, ttsElevenLabsModel = p.ttsElevenLabsModel,
        ttsBargeInEnabled = p.ttsBargeInEnabled, continuousConversation = p.continuousConversation,
        wakeWordEnabled = p.wakeWordEnabled, wakeWord = p.wakeWordPhrase, wakeWordSensitivity = p.wakeWordSensitivity,
        wakeWordLanguage = p.wakeWordModelLanguage,
        language = VoiceSettings(p.wakeWordModelLanguage ?: Locale.getDefault().language),
        wakeWordModelStates = models,
        defaultProvider = prefs.getString("assistant_runtime_id", null),
        downloadingModelId = models.entries.firstOrNull { it.value is ModelDownloading }?.key,
        favoriteModels = p.favoriteModels, selectedProvider = p.providerId, selectedModel = p.modelId,
        permissionGranted = p.autoAcceptPermissions,
        runtimes = sources[2] as List<AgentRuntime>,
        connections = sources[3] as List<ConnectionProfile>,
        catalog = sources[4] as ProviderCatalog?,
        authMethods = auth.methods, authMessage = auth.message,
        workspacePath = prefs.getString("assistant_workspace_path", null),
        workspaceDraft = (values[1] as Pair<*, *>).second as String?,
        gitHubConnected = prefsWrapper.tokens.currentToken() != null,
        gitHubLogin = prefs.getString("github_login", null),
        gitHub = values[3] as GitHubLoginState,
    )
}

/**
 * Runs for the view model's life: at the start and after every sign-in or sign-out (each bumps
 * the retry counter) it checks the stored token's account, which also stores its login, and lists
 * its repositories into the GitHub form; without a token the list is emptied.
 */
internal suspend fun loadInitialState(vm: ProviderSettingsViewModel) {
    vm.retryCounter.collectLatest {
        val token = vm.prefsWrapper.tokens.currentToken()
        val repos = if (token == null) emptyList() else {
            val account = runCatching { withContext(Dispatchers.IO) { vm.prefsWrapper.fetchAccount(token) } }.getOrNull()
            if (account == null) emptyList() else runCatching { GitHubRepoFetcher(vm.prefsWrapper).fetchRepos() }.getOrDefault(emptyList())
        }
        if (vm.formState.value.repos != repos) {
            vm.formState.update { it.copy(repos = repos) }
        }
    }
}

/** Starts [language]'s model download in the language source. */
internal suspend fun fetchLanguageAction(source: app.language.LanguageSource, language: VoiceSettings, key: String) {
    source.download(language, key)
}
