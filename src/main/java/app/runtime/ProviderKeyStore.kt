/*
 * The API keys of providers (provider id to key) in the app's preferences, as PreferenceStore
 * reads them; save stores or clears the key of the llmcode provider.
 */
package app.runtime

import androidx.core.content.edit
import app.preferences.PreferenceStore
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ProviderKeyStore(private val store: PreferenceStore) {
    val keys: () -> Map<String, String> = { store.providerApiKeys() }

    fun save(key: String?) {
        val next = if (key == null) keys() - "llmcode" else keys() + ("llmcode" to key)
        store.prefs.edit { putString("provider_api_keys", Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), next)) }
    }
}
