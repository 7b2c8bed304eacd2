/*
 * Reads one settings value, chosen by kind, from the preference store. Several kinds simply return
 * a snapshot. Others decode stored strings or string sets into cleaned collections. Every branch
 * returns an empty collection or string rather than failing when a value is missing, blank or
 * malformed.
 */
package app.session.stream

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import app.runtime.CustomProviderDefinition
import app.runtime.ProviderConfigWriter
import app.preferences.PreferenceStore

class SettingsReader(
	private val settings: PreferenceStore,
	private val kind: Int,
) : () -> Any? {
	override fun invoke(): Any? = when (kind) {
		0 -> settings.snapshot()
		1 -> settings.snapshot()
		2 -> settings.snapshot()
		// A missing key and a stored null both yield an empty string.
		3 -> settings.prefs.getString("agent_instructions", "").orEmpty()
		4 -> settings.snapshot()
		5 -> {
			val obj = settings.prefs.getString("custom_providers", null)
			val json = ProviderConfigWriter.defaultJson
			val defaultValue: List<CustomProviderDefinition> = emptyList()
			// A blank or malformed value gives an empty list, because any Throwable from decoding
			// is caught.
			if (obj != null && !obj.isBlank()) {
				try {
					json.decodeFromString(ListSerializer(CustomProviderDefinition.serializer()), obj)
				} catch (e: Throwable) {
					defaultValue
				}
			} else {
				defaultValue
			}
		}
		6 -> {
			// A null set becomes empty, and entries are trimmed with empty ones dropped, so {" a
			// ", " "} becomes {"a"}.
			val defaultValue = emptySet<String>()
			(settings.prefs.getStringSet("synced_custom_provider_ids", defaultValue) ?: defaultValue)
				.map { it.trim() }
				.filter { it.length > 0 }
				.toSet()
		}
		7 -> {
			val obj = settings.prefs.getString("synced_custom_provider_model_ids", null)
			val json = ProviderConfigWriter.defaultJson
			val defaultValue = emptyMap<String, Set<String>>()
			if (obj != null && !obj.isBlank()) {
				// Trims keys and ids, drops empty ones; parse errors fall back to an empty map.
				try {
					// For example, {" p ":[" m ",""]," ":["x"]} decodes and cleans to {"p":["m"]}.
					json.decodeFromString(
						MapSerializer(
							String.serializer(),
							SetSerializer(String.serializer())
						), obj
					)
						.mapKeys { it.key.trim() }
						.filterKeys { it.length > 0 }
						.mapValues { entry -> entry.value.map { it.trim() }.filter { it.length > 0 }.toSet() }
				} catch (e: Throwable) {
					defaultValue
				}
			} else {
				defaultValue
			}
		}
		8 -> settings.providerApiKeys()
		else -> {
			// Presence of the key decides the result, so a stored empty set stays empty instead of
			// falling back to the keys of providerApiKeys.
			if (this.settings.prefs.contains("managed_provider_api_key_ids")) {
				val defaultValue = emptySet<String>()
				(this.settings.prefs.getStringSet("managed_provider_api_key_ids", defaultValue) ?: defaultValue)
					.map { it.trim() }
					.filter { it.length > 0 }
					.toSet()
			} else {
				this.settings.providerApiKeys().keys
			}
		}
	}
}
