/*
 * The stored LLMcode session (tokens, expiry, profile fields, device key id) as one JSON value in
 * the app's preferences; an unreadable value reads as no session.
 */
package app.storage

import android.content.SharedPreferences
import androidx.core.content.edit
import app.account.LlmcodeSession
import kotlinx.serialization.json.Json

class PreferenceStore(private val prefs: SharedPreferences) {
    fun load(): LlmcodeSession? = prefs.getString("llmcode_session", null)
        ?.let { runCatching { Json.decodeFromString(LlmcodeSession.serializer(), it) }.getOrNull() }

    fun save(session: LlmcodeSession?) {
        prefs.edit {
            if (session == null) remove("llmcode_session") else putString("llmcode_session", Json.encodeToString(LlmcodeSession.serializer(), session))
        }
    }
}
