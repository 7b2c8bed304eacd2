/*
 * Backs the provider settings screen by merging sync state, app settings, providers, connections,
 * the workspace path, a retry counter, the workspace draft, model state, form state and language
 * state into one eagerly shared SettingsState. Commands write preferences or start work, then bump
 * the retry counter so uiState recombines. Language model fetches run in the language source's own
 * scope and job, not in viewModelScope.
 */
package app.settings2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.agent.AgentController
import app.language.LanguageDefaults
import app.language.LanguageSource
import app.language.VoiceSettings
import app.preferences.PreferenceStore
import app.storage.PreferenceWriter
import app.runtime.AppSecrets
import app.runtime.HttpSetup
import app.runtime.ProviderConfigWriter
import app.runtime.ProviderKind
import app.settings.AppSettingsRepository
import app.sync.CatalogViewModel
import com.dalvaro.andcode.core.api.ProviderCatalog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProviderSettingsViewModel(
    internal val repository: CatalogViewModel,
    private val providerClient: AppSettingsRepository,
    appSettingsSource: AppSecrets,
    private val fetcher: ProviderConfigWriter,
    internal val preferences: PreferenceStore,
    internal val providerRegistry: AgentController,
    val languageSource: LanguageSource,
    private val providerDisconnectRejectedMessage: String,
    customProviderInvalidMessage: String,
    modelFetcher: HttpSetup,
    customProviderFetchNeedsBaseUrlMessage: String,
    customProviderFetchEmptyMessage: String,
    customProviderFetchFailedMessage: String,
) : ViewModel() {

    internal var logoutCallback: (() -> Unit)? = null

    /**
     * Only ever incremented, by logout and setWorkspacePath, so each new value differs and makes
     * uiState recombine after those preference writes.
     */
    internal val retryCounter = MutableStateFlow(0)
    internal val modelState = MutableStateFlow(OAuthState())
    private val workspaceDraft = MutableStateFlow<String?>(null)
    internal val pathState = MutableStateFlow<ProviderCatalog?>(null)
    internal val formState = MutableStateFlow(GitHubLoginState())
    internal val prefsWrapper = AuthHolder(preferences)

    init {
        viewModelScope.launch {
            loadInitialState(this@ProviderSettingsViewModel)
        }
    }

    /**
     * Sources are grouped so the outer combine sees five inputs, in order: a list of the first
     * five values, a (retry, draft) pair, then model, form and language state. buildSettingsState
     * receives them as an array in that order, and SettingsState() is the value until the first
     * combination.
     */
    val uiState: StateFlow<SettingsState> = combine(
        combine(
            repository.sessionState,
            providerClient.settings,
            providerRegistry.runtimes,
            providerRegistry.profilesState,
            pathState,
        ) { values -> values.toList() },
        combine(retryCounter, workspaceDraft) { retry, draft -> retry to draft },
        modelState,
        formState,
        languageSource.state,
    ) { values ->
        buildSettingsState(values)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsState())

    /**
     * The stored token and login are cleared and the form is reset before the callback runs, so
     * the callback sees logged-out state.
     */
    fun logout() {
        PreferenceWriter.putNullableString(prefsWrapper.prefs.prefs, "github_token", null)
        prefsWrapper.prefs.prefs.edit().putString("github_login", null).apply()
        formState.value = GitHubLoginState()
        retryCounter.update { it + 1 }
        logoutCallback?.invoke()
    }

    /**
     * Signs the selected runtime out of [providerId]: once it has, the provider is in
     * locallyDisconnected; a refusal leaves providerDisconnectRejectedMessage as the message, a
     * failure its own.
     */
    fun disconnectProvider(providerId: String) {
        val runtime = providerRegistry.activeRuntime.value ?: return
        viewModelScope.launch {
            runCatching { runtime.removeProviderAuth(providerId) }
                .onSuccess { removed -> modelState.update { s ->
                    if (removed) s.copy(locallyDisconnected = s.locallyDisconnected + providerId, message = null)
                    else s.copy(message = providerDisconnectRejectedMessage) } }
                .onFailure { e -> modelState.update { s -> s.copy(message = e.message) } }
        }
    }

    /** Makes [providerId] the selected provider (its model is chosen later). */
    fun selectProvider(providerId: String) = providerClient.setActiveModel(providerId, null)

    /** The app settings this view model writes (the settings callbacks reach them through it). */
    val settings: AppSettingsRepository get() = providerClient

    /** The GitHub page's sign-in: the device flow runs in this view model's scope. */
    fun beginGitHubDeviceFlow() {
        viewModelScope.launch(block = GitHubTokenSaver(this))
    }

    fun loadLanguageModels(language: VoiceSettings) {
        val job = languageSource.job
        // A new fetch starts only when no job exists or the last one has finished, so calls made
        // while a fetch runs are ignored, even for another language.
        if (job == null || !job.isActive) {
            val key = LanguageDefaults.keyFor(language)
            languageSource.job = languageSource.scope.launch {
                fetchLanguageAction(languageSource, language, key)
            }
        }
    }

    fun refreshProvider() {
        // Without an OPEN_CODE provider, model state is reset to its defaults and nothing is
        // launched.
        val assistant = providerRegistry.find(ProviderKind.OPEN_CODE) ?: run {
            modelState.value = OAuthState()
            return
        }
        viewModelScope.launch {
            ProviderAuthLoader(this@ProviderSettingsViewModel, assistant).load()
        }
    }

    fun setWorkspacePath(path: String?) {
        // Input is trimmed and blank input is stored as null, so "  " becomes null and " /src "
        // becomes "/src".
        val value = path?.trim()?.ifBlank { null }
        PreferenceWriter.putNullableString(preferences.prefs, "assistant_workspace_path", value)
        retryCounter.update { it + 1 }
    }

    /**
     * Only one callback is kept, and a new one replaces the previous one.
     */
    fun setLogoutCallback(callback: () -> Unit) {
        logoutCallback = callback
    }

    fun setWakeWordEnabled(enabled: Boolean) {
        providerClient.setWakeWordEnabled(enabled)
    }

    // The voice settings page's setters (TtsSettingsComposable): the app settings' own.
    fun setTtsEnabled(enabled: Boolean) = providerClient.setTtsEnabled(enabled)
    fun setTtsProvider(provider: String) = providerClient.setTtsProvider(provider)
    fun setTtsAndroidEngine(value: String) = providerClient.setTtsAndroidEngine(value)
    fun setTtsSpeechRate(value: Float) = providerClient.setTtsSpeechRate(value)
    fun setTtsPitch(value: Float) = providerClient.setTtsPitch(value)
    fun setTtsOpenAiApiKey(apiKey: String) = providerClient.setTtsOpenAiApiKey(apiKey)
    fun setTtsOpenAiVoice(voice: String) = providerClient.setTtsOpenAiVoice(voice)
    fun setTtsOpenAiModel(model: String) = providerClient.setTtsOpenAiModel(model)
    fun setTtsElevenLabsApiKey(apiKey: String) = providerClient.setTtsElevenLabsApiKey(apiKey)
    fun setTtsElevenLabsVoiceId(voiceId: String) = providerClient.setTtsElevenLabsVoiceId(voiceId)
    fun setTtsElevenLabsModel(model: String) = providerClient.setTtsElevenLabsModel(model)
    fun setTtsBargeInEnabled(enabled: Boolean) = providerClient.setTtsBargeInEnabled(enabled)
    fun setContinuousConversation(enabled: Boolean) = providerClient.setContinuousConversation(enabled)
    fun setWakeWordPhrase(phrase: String) = providerClient.setWakeWordPhrase(phrase)
    fun setWakeWordSensitivity(value: Float) = providerClient.setWakeWordSensitivity(value)
    fun selectWakeWordLanguage(id: String) = providerClient.setWakeWordModelLanguage(id)
    fun toggleFavoriteModel(providerId: String, modelId: String) = providerClient.toggleFavoriteModel(providerId, modelId)

    /** Starts [language]'s model download (the same fetch as loadLanguageModels). */
    fun downloadLanguageModel(language: VoiceSettings) = loadLanguageModels(language)

    /** The words of [phrase] the wake word can't listen for: all of them until [language]'s model is stored. */
    suspend fun unknownWakeWordWords(language: VoiceSettings, phrase: String): List<String> =
        if (languageSource.store.exists(LanguageDefaults.keyFor(language))) emptyList()
        else phrase.split(' ').filter { it.isNotBlank() }
}
