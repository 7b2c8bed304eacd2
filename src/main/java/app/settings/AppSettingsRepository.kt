/*
 * Keeps one in-memory Preferences snapshot in step with the store's shared preferences. At
 * construction, snapshotOf reads every key once, fills in defaults and unpacks the
 * restored-session entries, and that snapshot seeds a MutableStateFlow. Every setter follows the
 * same order: write the key, then replace the matching field with copy, so observers only ever see
 * values that were also written. Toggle and merge methods start from the current snapshot rather
 * than rereading storage, except the prompted-id marker, which rereads its set from preferences.
 */
package app.settings

import androidx.core.content.edit

import app.preferences.PreferenceStore
import app.storage.PreferenceWriter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Reads the app's preferences into a [Preferences] snapshot and writes every change back,
 * publishing the updated snapshot through [settings].
 */
class AppSettingsRepository(internal val prefs: PreferenceStore) {

    /**
     * Built once from storage when the repository is constructed; later edits made to the
     * preferences outside this class are not picked up.
     */
    internal val state = MutableStateFlow(snapshotOf(prefs))
    /**
     * Read-only view of state; only the setters below can change it, and each one replaces the
     * whole immutable snapshot.
     */
    val settings: StateFlow<Preferences> = state.asStateFlow()

    /**
     * Every key has a fallback, so a fresh install yields a complete snapshot. The `?: default`
     * after getString covers a key that is present but stored as null. Values are not clamped
     * here, so the range limits in the setters apply only to values written through them.
     */
    private fun snapshotOf(prefs: PreferenceStore): Preferences {
        val p = prefs.prefs
        return Preferences(
            providerId = p.getString("provider_id", null),
            modelId = p.getString("model_id", null),
            agentId = p.getString("agent_id", null),
            ttsEnabled = p.getBoolean("tts_enabled", true),
            ttsProvider = p.getString("tts_provider", "android") ?: "android",
            ttsAndroidEngine = p.getString("tts_android_engine", null),
            ttsSpeechRate = p.getFloat("tts_speech_rate", 1.0f),
            ttsPitch = p.getFloat("tts_pitch", 1.0f),
            ttsOpenAiApiKey = p.getString("tts_openai_api_key", "") ?: "",
            ttsOpenAiVoice = p.getString("tts_openai_voice", "alloy") ?: "alloy",
            ttsOpenAiModel = p.getString("tts_openai_model", "gpt-4o-mini-tts") ?: "gpt-4o-mini-tts",
            ttsElevenLabsApiKey = p.getString("tts_elevenlabs_api_key", "") ?: "",
            ttsElevenLabsVoiceId = p.getString("tts_elevenlabs_voice_id", "") ?: "",
            ttsElevenLabsModel = p.getString("tts_elevenlabs_model", "eleven_multilingual_v2") ?: "eleven_multilingual_v2",
            ttsBargeInEnabled = p.getBoolean("tts_barge_in_enabled", true),
            continuousConversation = p.getBoolean("continuous_conversation", false),
            wakeWordEnabled = p.getBoolean("wake_word_enabled", false),
            wakeWordPhrase = p.getString("wake_word_phrase", null) ?: "hey and code",
            wakeWordSensitivity = p.getFloat("wake_word_sensitivity", 0.7f),
            wakeWordModelLanguage = p.getString("wake_word_model_language", null),
            autoAcceptPermissions = p.getBoolean("auto_accept_permissions", false),
            hapticsEnabled = p.getBoolean("haptics_enabled", true),
            favoriteModels = p.getStringSet("favorite_models", emptySet()) ?: emptySet(),
            pinnedSessions = p.getStringSet("pinned_sessions", emptySet()) ?: emptySet(),
            // Entries are stored as "<id>:<timestamp>"; malformed entries are skipped.
            restoredSessions = (p.getStringSet("restored_sessions", emptySet()) ?: emptySet()).mapNotNull { raw ->
                val timestamp = raw.substringAfterLast(':', raw).toLongOrNull() ?: return@mapNotNull null
                // Both substrings split at the last colon, so "a:b:42" gives id "a:b" and
                // timestamp 42, while ":42" is dropped for its empty id. With no colon both calls
                // return the whole string, so "123" parses as id "123" with timestamp 123.
                val id = raw.substringBeforeLast(':', raw).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                id to timestamp
            }.toMap(),
            recentModels = prefs.recentModels(),
            hiddenModels = p.getStringSet("hidden_models", emptySet()) ?: emptySet(),
            theme = p.getString("theme", "dark") ?: "dark",
            uiFontSize = p.getInt("ui_font_size", 16),
            codeFontSize = p.getInt("code_font_size", 12),
            syntaxTheme = p.getString("syntax_theme", "one-dark") ?: "one-dark",
            toolCallDetailLevel = p.getString("tool_call_detail_level", "detailed") ?: "detailed",
            autoExpandReasoning = p.getBoolean("auto_expand_reasoning", false),
            codexFastMode = prefs.codexFastMode(),
            sendBehavior = p.getString("send_behavior", "interrupt") ?: "interrupt",
            enterToSend = p.getBoolean("enter_to_send", false),
            sidebarGrouping = p.getString("sidebar_grouping", "project") ?: "project",
            workspaceTitleSource = p.getString("workspace_title_source", "title") ?: "title",
            language = p.getString("language", "system") ?: "system",
            liveTranscriptEnabled = p.getBoolean("live_transcript_enabled", false),
            analyticsEnabled = p.getBoolean("analytics_enabled", false),
            agentInstructions = p.getString("agent_instructions", "") ?: "",
            globalProjectActions = p.getString("global_project_actions", "") ?: "",
            guestBrowserAgentControlEnabled = p.getBoolean("guest_browser_agent_control", false),
            androidDeviceControlEnabled = p.getBoolean("android_device_control", false),
            androidApkInstallEnabled = p.getBoolean("android_apk_install", false),
            promptedMcpOptInIds = p.getStringSet("prompted_mcp_opt_in_ids", emptySet()).orEmpty().toSet(),
            localRuntimeIdleStopEnabled = p.getBoolean("local_runtime_idle_stop_enabled", true),
            autoArchiveStaleEnabled = p.getBoolean("auto_archive_stale_enabled", false),
            autoArchiveStaleDays = p.getInt("auto_archive_stale_days", 30),
            autoArchiveMaxSessionsEnabled = p.getBoolean("auto_archive_max_sessions_enabled", false),
            autoArchiveMaxSessions = p.getInt("auto_archive_max_sessions", 50),
            claudeImportTerminalSessions = p.getBoolean("claude_import_terminal_sessions", false),
        )
    }

    // ---- writes -----------------------------------------------------------

    fun setActiveModel(providerId: String?, modelId: String?) {
        // Both keys are written even when one is null; how a null is stored is left to
        // PreferenceWriter.
        PreferenceWriter.putNullableString(prefs.prefs, "provider_id", providerId)
        PreferenceWriter.putNullableString(prefs.prefs, "model_id", modelId)
        state.update { it.copy(providerId = providerId, modelId = modelId) }
        // The recent list changes only when a full provider/model pair is chosen; clearing either
        // half leaves it as it was.
        if (providerId != null && modelId != null) {
            // Recent entries use the same "provider/model" form as the favorite and hidden keys.
            // Example: with recents [a/x, b/y, c/z], choosing b/y gives [b/y, a/x, c/z], and then
            // choosing d/w gives [d/w, b/y, a/x].
            val combined = "$providerId/$modelId"
            // Most recent first, at most three entries.
            val recents = (listOf(combined) + prefs.recentModels().filter { it != combined })
                .take(3)
            // The list is stored as one newline-joined string, so an id containing a newline would
            // split into extra entries when read back.
            prefs.prefs.edit { putString("recent_models", recents.take(3).joinToString("\n")) }
            // A second update, separate from the one above, so collectors may briefly see the new
            // model before the new recents list.
            state.update { it.copy(recentModels = recents) }
        }
    }

    fun setTtsEnabled(enabled: Boolean) {
        // The core-ktx edit helper applies by default, so the disk write finishes in the
        // background while the flow updates at once.
        prefs.prefs.edit { putBoolean("tts_enabled", enabled) }
        state.update { it.copy(ttsEnabled = enabled) }
    }

    /**
     * The string setters pass their value through PreferenceWriter and publish it unchanged, even
     * when it is empty.
     */
    fun setTtsProvider(provider: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "tts_provider", provider)
        state.update { it.copy(ttsProvider = provider) }
    }

    fun setTtsAndroidEngine(value: String?) {
        PreferenceWriter.putNullableString(prefs.prefs, "tts_android_engine", value)
        state.update { it.copy(ttsAndroidEngine = value) }
    }

    fun setTtsSpeechRate(value: Float) {
        // The value is clamped before it is stored and published, so disk and snapshot agree. For
        // example, 3.0 becomes 2.0 and 0.1 becomes 0.5.
        val clamped = value.coerceIn(0.5f, 2.0f)
        prefs.prefs.edit { putFloat("tts_speech_rate", clamped) }
        state.update { it.copy(ttsSpeechRate = clamped) }
    }

    fun setTtsPitch(value: Float) {
        val clamped = value.coerceIn(0.5f, 2.0f)
        prefs.prefs.edit { putFloat("tts_pitch", clamped) }
        state.update { it.copy(ttsPitch = clamped) }
    }

    /**
     * The key is kept as plain text under its preference key, and an empty string is also the
     * default when nothing is stored.
     */
    fun setTtsOpenAiApiKey(apiKey: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "tts_openai_api_key", apiKey)
        state.update { it.copy(ttsOpenAiApiKey = apiKey) }
    }

    fun setTtsOpenAiVoice(voice: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "tts_openai_voice", voice)
        state.update { it.copy(ttsOpenAiVoice = voice) }
    }

    fun setTtsOpenAiModel(model: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "tts_openai_model", model)
        state.update { it.copy(ttsOpenAiModel = model) }
    }

    fun setTtsElevenLabsApiKey(apiKey: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "tts_elevenlabs_api_key", apiKey)
        state.update { it.copy(ttsElevenLabsApiKey = apiKey) }
    }

    fun setTtsElevenLabsVoiceId(voiceId: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "tts_elevenlabs_voice_id", voiceId)
        state.update { it.copy(ttsElevenLabsVoiceId = voiceId) }
    }

    fun setTtsElevenLabsModel(model: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "tts_elevenlabs_model", model)
        state.update { it.copy(ttsElevenLabsModel = model) }
    }

    fun setTtsBargeInEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("tts_barge_in_enabled", enabled) }
        state.update { it.copy(ttsBargeInEnabled = enabled) }
    }

    fun setContinuousConversation(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("continuous_conversation", enabled) }
        state.update { it.copy(continuousConversation = enabled) }
    }

    fun setWakeWordEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("wake_word_enabled", enabled) }
        state.update { it.copy(wakeWordEnabled = enabled) }
    }

    /**
     * Any text is accepted, including an empty phrase; the default phrase is only used when no
     * value is stored.
     */
    fun setWakeWordPhrase(phrase: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "wake_word_phrase", phrase)
        state.update { it.copy(wakeWordPhrase = phrase) }
    }

    fun setWakeWordSensitivity(value: Float) {
        // Sensitivity is kept within 0 to 1, so 1.3 is stored as 1.0.
        val clamped = value.coerceIn(0f, 1f)
        prefs.prefs.edit { putFloat("wake_word_sensitivity", clamped) }
        state.update { it.copy(wakeWordSensitivity = clamped) }
    }

    fun setWakeWordModelLanguage(value: String?) {
        PreferenceWriter.putNullableString(prefs.prefs, "wake_word_model_language", value)
        state.update { it.copy(wakeWordModelLanguage = value) }
    }

    fun setHapticsEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("haptics_enabled", enabled) }
        state.update { it.copy(hapticsEnabled = enabled) }
    }

    fun setAnalyticsEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("analytics_enabled", enabled) }
        state.update { it.copy(analyticsEnabled = enabled) }
    }

    /** The setter DefinitionDispatcher kind 0 calls (repository, enabled): analytics on or off. */
    fun setEnabled(enabled: Boolean) = setAnalyticsEnabled(enabled)

    /**
     * Calling this twice with the same pair restores the original set.
     */
    fun toggleFavoriteModel(providerId: String, modelId: String) {
        val key = "$providerId/$modelId"
        val current = state.value.favoriteModels
        // Removing or adding the element builds a new set, so the set held by the previous
        // snapshot is never changed.
        val updated = if (key in current) current - key else current + key
        prefs.prefs.edit { putStringSet("favorite_models", updated) }
        state.update { it.copy(favoriteModels = updated) }
    }

    /**
     * Applies to a whole batch of ids at once. Pinning ids that are already pinned, or unpinning
     * ids that are not, leaves the set the same but still rewrites it.
     */
    fun setPinnedSession(ids: Set<String>, pinned: Boolean) {
        val current = state.value.pinnedSessions
        val updated = if (pinned) current + ids else current - ids
        prefs.prefs.edit { putStringSet("pinned_sessions", updated) }
        state.update { it.copy(pinnedSessions = updated) }
    }

    /**
     * Drops restored-session entries by id. The packed "<id>:<timestamp>" encoding on write is
     * handled by saveRestoredSessions.
     */
    fun forgetSessions(ids: Collection<String>) {
        val current = state.value.restoredSessions
        // Skips the write and the emission when nothing would change, which includes an empty ids
        // collection.
        if (ids.none { it in current }) return
        // Example: {a→1, b→2} minus [b, c] gives {a→1}; unknown ids are ignored.
        val updated = current - ids.toSet()
        prefs.saveRestoredSessions(updated)
        state.update { it.copy(restoredSessions = updated) }
    }

    /**
     * Works the same way as toggleFavoriteModel, but on a separate hidden-model set. A pair can be
     * in both sets at once.
     */
    fun toggleHiddenModel(providerId: String, modelId: String) {
        val key = "$providerId/$modelId"
        val current = state.value.hiddenModels
        val updated = if (key in current) current - key else current + key
        prefs.prefs.edit { putStringSet("hidden_models", updated) }
        state.update { it.copy(hiddenModels = updated) }
    }

    fun setTheme(theme: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "theme", theme)
        state.update { it.copy(theme = theme) }
    }

    /**
     * Font sizes have no clamp; any Int is stored and published as given.
     */
    fun setUiFontSize(value: Int) {
        prefs.prefs.edit { putInt("ui_font_size", value) }
        state.update { it.copy(uiFontSize = value) }
    }

    fun setCodeFontSize(value: Int) {
        prefs.prefs.edit { putInt("code_font_size", value) }
        state.update { it.copy(codeFontSize = value) }
    }

    fun setSyntaxTheme(theme: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "syntax_theme", theme)
        state.update { it.copy(syntaxTheme = theme) }
    }

    fun setToolCallDetailLevel(level: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "tool_call_detail_level", level)
        state.update { it.copy(toolCallDetailLevel = level) }
    }

    fun setAutoExpandReasoning(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("auto_expand_reasoning", enabled) }
        state.update { it.copy(autoExpandReasoning = enabled) }
    }

    /**
     * A three-state setting, where null means no explicit choice. This is the only setter that
     * removes its key instead of writing a value.
     */
    fun setCodexFastMode(value: Boolean?) {
        prefs.prefs.edit {
            if (value == null) {
                remove("codex_fast_mode")
            } else {
                putBoolean("codex_fast_mode", value)
            }
        }
        // Null is published as null, so observers can tell "unset" apart from false.
        state.update { it.copy(codexFastMode = value) }
    }

    fun setSendBehavior(behavior: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "send_behavior", behavior)
        state.update { it.copy(sendBehavior = behavior) }
    }

    fun setEnterToSend(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("enter_to_send", enabled) }
        state.update { it.copy(enterToSend = enabled) }
    }

    fun setAgentInstructions(text: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "agent_instructions", text)
        state.update { it.copy(agentInstructions = text) }
    }

    fun setGlobalProjectActions(text: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "global_project_actions", text)
        state.update { it.copy(globalProjectActions = text) }
    }

    fun setLanguage(language: String) {
        PreferenceWriter.putNullableString(prefs.prefs, "language", language)
        state.update { it.copy(language = language) }
    }

    fun setAgentId(agentId: String?) {
        PreferenceWriter.putNullableString(prefs.prefs, "agent_id", agentId)
        state.update { it.copy(agentId = agentId) }
    }

    fun setGuestBrowserAgentControlEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("guest_browser_agent_control", enabled) }
        state.update { it.copy(guestBrowserAgentControlEnabled = enabled) }
    }

    fun setAndroidDeviceControlEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("android_device_control", enabled) }
        state.update { it.copy(androidDeviceControlEnabled = enabled) }
    }

    fun setAndroidApkInstallEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("android_apk_install", enabled) }
        state.update { it.copy(androidApkInstallEnabled = enabled) }
    }

    /**
     * Adds a fixed id to the prompted set. Calling it again leaves the set the same, though the
     * key is still rewritten.
     */
    fun markAndCodeAndroidMcpPrompted() {
        val current = prefs.prefs.getStringSet("prompted_mcp_opt_in_ids", emptySet()).orEmpty()
        // The set returned by getStringSet must not be changed in place, so a new set is built
        // that holds the added id.
        val updated = (current.toSet() + "and-code-android").toSet()
        prefs.prefs.edit { putStringSet("prompted_mcp_opt_in_ids", updated.toSet()) }
        state.update { it.copy(promptedMcpOptInIds = updated) }
    }
    fun setLocalRuntimeIdleStopEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("local_runtime_idle_stop_enabled", enabled) }
        state.update { it.copy(localRuntimeIdleStopEnabled = enabled) }
    }

    fun setAutoArchiveStaleEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("auto_archive_stale_enabled", enabled) }
        state.update { it.copy(autoArchiveStaleEnabled = enabled) }
    }

    fun setAutoArchiveStaleDays(value: Int) {
        // Stale-session age is kept within 1 to 180 days, so 0 becomes 1 and 365 becomes 180.
        val clamped = value.coerceIn(1, 180)
        prefs.prefs.edit { putInt("auto_archive_stale_days", clamped) }
        state.update { it.copy(autoArchiveStaleDays = clamped) }
    }

    fun setAutoArchiveMaxSessionsEnabled(enabled: Boolean) {
        prefs.prefs.edit { putBoolean("auto_archive_max_sessions_enabled", enabled) }
        state.update { it.copy(autoArchiveMaxSessionsEnabled = enabled) }
    }

    fun setAutoArchiveMaxSessions(value: Int) {
        // The session cap is kept within 5 to 500, so 2 becomes 5 and 1000 becomes 500.
        val clamped = value.coerceIn(5, 500)
        prefs.prefs.edit { putInt("auto_archive_max_sessions", clamped) }
        state.update { it.copy(autoArchiveMaxSessions = clamped) }
    }

    /**
     * Writes the preferences to disk now. The setters apply their edits, which reach the disk in
     * the background; an empty commit stores the values held in memory before it returns.
     */
    fun save() {
        prefs.prefs.edit().commit()
    }
}
