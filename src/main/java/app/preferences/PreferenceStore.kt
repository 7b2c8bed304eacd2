/*
 * The app's one SharedPreferences file and the reads and writes of its stored values that are not
 * plain key lookups: the recent-model list, the three-state Codex fast mode, the restored-session
 * entries, provider API keys, and the custom providers mirrored into opencode.json. The decoding
 * reads are SettingsReader's kinds, so a blank or malformed value reads as empty.
 */
package app.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.runtime.CustomProviderDefinition
import app.session.stream.SettingsReader
import app.sync.SessionStore
import com.dalvaro.andcode.core.api.PullRequestRef
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@Suppress("UNCHECKED_CAST")
class PreferenceStore(context: Context) : SessionStore {
    /** The default preferences file of the app's package. */
    val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /** Whether the user has dismissed the on-device runtime (local-android); selecting it clears this. */
    fun setLocalAndroidDismissed(dismissed: Boolean) {
        prefs.edit { putBoolean("local_android_dismissed", dismissed) }
    }

    /** Every stored key and value, copied at the time of the call. */
    fun snapshot(): Map<String, Any?> = HashMap(prefs.all)

    /** "provider/model" entries, most recent first, stored as one newline-joined string. */
    fun recentModels(): List<String> =
        prefs.getString("recent_models", null).orEmpty().split('\n').filter { it.isNotEmpty() }

    /** Null while no explicit choice is stored. */
    fun codexFastMode(): Boolean? =
        if (prefs.contains("codex_fast_mode")) prefs.getBoolean("codex_fast_mode", false) else null

    /** Stored as "<id>:<timestamp>" entries, the form AppSettingsRepository unpacks. */
    fun saveRestoredSessions(sessions: Map<String, Long>) {
        prefs.edit { putStringSet("restored_sessions", sessions.map { (id, time) -> "$id:$time" }.toSet()) }
    }

    /** Provider id to API key, stored as one JSON object. */
    fun providerApiKeys(): Map<String, String> {
        val raw = prefs.getString("provider_api_keys", null)
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching { Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw) }
            .getOrDefault(emptyMap())
    }

    fun customProviderEntries(): List<CustomProviderDefinition> =
        SettingsReader(this, 5).invoke() as List<CustomProviderDefinition>

    fun saveCustomProviderEntries(entries: List<CustomProviderDefinition>) {
        prefs.edit { putString("custom_providers", Json.encodeToString(ListSerializer(CustomProviderDefinition.serializer()), entries)) }
    }

    /** The provider names the last opencode.json write put there. */
    fun managedCustomProviderNames(): Set<String> = SettingsReader(this, 6).invoke() as Set<String>

    fun saveManagedCustomProviderNames(names: Set<String>) {
        prefs.edit { putStringSet("synced_custom_provider_ids", names) }
    }

    /** The models each provider declared at the last opencode.json write. */
    fun managedCustomProviderAllowedModels(): Map<String, Set<String>> =
        SettingsReader(this, 7).invoke() as Map<String, Set<String>>

    fun saveManagedCustomProviderAllowedModels(models: Map<String, Set<String>>) {
        val serializer = MapSerializer(String.serializer(), SetSerializer(String.serializer()))
        prefs.edit { putString("synced_custom_provider_model_ids", Json.encodeToString(serializer, models)) }
    }

    /** The pull requests seen per chat session, as one JSON object; unreadable reads as none. */
    override fun loadSessions(): Map<String, List<PullRequestRef>> {
        val raw = prefs.getString("pull_request_sessions", null)
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching { Json.decodeFromString(pullRequestSessions, raw) }.getOrDefault(emptyMap())
    }

    override fun write(key: String, value: String) {
        prefs.edit { putString(key, value) }
    }

    override fun saveSessions(sessions: Map<String, List<PullRequestRef>>) {
        prefs.edit { putString("pull_request_sessions", Json.encodeToString(pullRequestSessions, sessions)) }
    }

    /** The workspace folders listed on the workspaces screen, newline-joined in the order added. */
    var selectedServers: List<String>
        get() = prefs.getString("selected_servers", null).orEmpty().split('\n').filter { it.isNotEmpty() }
        set(value) = prefs.edit { putString("selected_servers", value.joinToString("\n")) }

    /** Workspace folders taken off that list, kept to be offered again. */
    var servers: List<String>
        get() = prefs.getString("servers", null).orEmpty().split('\n').filter { it.isNotEmpty() }
        set(value) = prefs.edit { putString("servers", value.joinToString("\n")) }

    private val pullRequestSessions = MapSerializer(String.serializer(), ListSerializer(PullRequestRef.serializer()))
}
