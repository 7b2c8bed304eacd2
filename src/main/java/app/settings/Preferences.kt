/*
 * The immutable snapshot of the app's preferences that AppSettingsRepository publishes. Every
 * field defaults to the value AppSettingsRepository reads for a missing key, so Preferences() is
 * the fresh-install state that AppSettings reports as each setting's default.
 */
package app.settings

/**
 * Every field is a val, so a changed setting means a new instance, for example one made with the
 * data-class copy, and two snapshots holding equal fields compare equal. The fields cover the
 * chosen provider, model and agent, speech output and wake word, look and font sizes, chat
 * behaviour, device-control permissions and auto-archive limits. selectedModel joins the two model
 * halves only when both are set. For example, providerId "p" with modelId "m/v2" gives "p/m/v2",
 * which ModelKeyValidator accepts because everything after the first '/' counts as the model id.
 * If modelId is null, it gives null.
 */
data class Preferences(
    val providerId: String? = null,
    val modelId: String? = null,
    val agentId: String? = null,
    val ttsEnabled: Boolean = true,
    val ttsProvider: String = "android",
    val ttsAndroidEngine: String? = null,
    val ttsSpeechRate: Float = 1.0f,
    val ttsPitch: Float = 1.0f,
    val ttsOpenAiApiKey: String = "",
    val ttsOpenAiVoice: String = "alloy",
    val ttsOpenAiModel: String = "gpt-4o-mini-tts",
    val ttsElevenLabsApiKey: String = "",
    val ttsElevenLabsVoiceId: String = "",
    val ttsElevenLabsModel: String = "eleven_multilingual_v2",
    val ttsBargeInEnabled: Boolean = true,
    val continuousConversation: Boolean = false,
    val wakeWordEnabled: Boolean = false,
    val wakeWordPhrase: String = "hey and code",
    val wakeWordSensitivity: Float = 0.7f,
    val wakeWordModelLanguage: String? = null,
    val autoAcceptPermissions: Boolean = false,
    val hapticsEnabled: Boolean = true,
    val favoriteModels: Set<String> = emptySet(),
    val pinnedSessions: Set<String> = emptySet(),
    val restoredSessions: Map<String, Long> = emptyMap(),
    val recentModels: List<String> = emptyList(),
    val hiddenModels: Set<String> = emptySet(),
    val theme: String = "dark",
    val uiFontSize: Int = 16,
    val codeFontSize: Int = 12,
    val syntaxTheme: String = "one-dark",
    val toolCallDetailLevel: String = "detailed",
    val autoExpandReasoning: Boolean = false,
    val codexFastMode: Boolean? = null,
    val sendBehavior: String = "interrupt",
    val enterToSend: Boolean = false,
    val sidebarGrouping: String = "project",
    val workspaceTitleSource: String = "title",
    val language: String = "system",
    val liveTranscriptEnabled: Boolean = false,
    val analyticsEnabled: Boolean = false,
    val agentInstructions: String = "",
    val globalProjectActions: String = "",
    val guestBrowserAgentControlEnabled: Boolean = false,
    val androidDeviceControlEnabled: Boolean = false,
    val androidApkInstallEnabled: Boolean = false,
    val promptedMcpOptInIds: Set<String> = emptySet(),
    val localRuntimeIdleStopEnabled: Boolean = true,
    val autoArchiveStaleEnabled: Boolean = false,
    val autoArchiveStaleDays: Int = 30,
    val autoArchiveMaxSessionsEnabled: Boolean = false,
    val autoArchiveMaxSessions: Int = 50,
    val claudeImportTerminalSessions: Boolean = false,
) {
    /** The chosen model as "providerId/modelId", or null while either half is unset. */
    val selectedModel: String?
        get() = if (providerId != null && modelId != null) "$providerId/$modelId" else null
}
