/*
 * The stored runtime choice: the saved OpenCode server connections (key "connections", a JSON list
 * of ConnectionProfile) and the id of the selected runtime (key "selected_connection"), which is a
 * connection's id or the id of a local runtime.
 */
package app.agent

import android.content.SharedPreferences
import com.dalvaro.andcode.data.connection.ConnectionProfile
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AgentSettings(val preferences: SharedPreferences) {
    private val json = Json { ignoreUnknownKeys = true }

    /** An unreadable list counts as no connections. */
    fun profiles(): List<ConnectionProfile> =
        preferences.getString("connections", null)
            ?.let { runCatching { json.decodeFromString(ListSerializer(ConnectionProfile.serializer()), it) }.getOrNull() }
            .orEmpty()

    fun loadProfiles(): List<ConnectionProfile> = profiles()

    fun selectedId(): String? = preferences.getString("selected_connection", null)

    fun select(id: String?) {
        preferences.edit().putString("selected_connection", id).apply()
    }
}
