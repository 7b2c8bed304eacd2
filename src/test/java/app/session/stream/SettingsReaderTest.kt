/*
 * Checks that the settings store's custom-provider entries and allowed models round-trip. It also
 * checks that malformed raw preference values read back as empty or trimmed values. Finally it
 * checks which provider ids SettingsReader reports for stored API keys. Raw values are written
 * straight into the store's prefs under the keys the store reads.
 */
package app.session.stream

import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import app.runtime.CustomProviderDefinition
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsReaderTest {
    private val store = ApplicationProvider.getApplicationContext<AndCodeApplication>().settings

    @Test fun storedProvidersRoundTripAndMalformedValuesReadAsEmpty() {
        val entry = CustomProviderDefinition("p", "P", "http://127.0.0.1:9/v1", listOf("m"))
        store.saveCustomProviderEntries(listOf(entry))
        store.saveManagedCustomProviderAllowedModels(mapOf("p" to setOf("m")))
        assertEquals(listOf(entry), store.customProviderEntries())
        assertEquals(mapOf("p" to setOf("m")), store.managedCustomProviderAllowedModels())
        // For the argument 3 the reader yields an empty string here, whereas with 9 below it
        // yields sets of provider ids.
        assertEquals("", SettingsReader(store, 3).invoke())

        store.prefs.edit {
            putString("custom_providers", "not json")
            // Stored names are trimmed and blank ones dropped: " a " reads as "a", and " " is
            // discarded.
            putStringSet("synced_custom_provider_ids", setOf(" a ", " "))
            // In the models map, keys and model ids are trimmed and blanks dropped, so " p " keeps
            // only "m" and the entry with a blank key disappears.
            putString("synced_custom_provider_model_ids", """{" p ":[" m ",""]," ":["x"]}""")
            putString("provider_api_keys", """{"openai":"k1","llmcode":"k2"}""")
        }
        // Unparseable JSON reads as an empty list instead of throwing.
        assertEquals(emptyList<CustomProviderDefinition>(), store.customProviderEntries())
        assertEquals(setOf("a"), store.managedCustomProviderNames())
        assertEquals(mapOf("p" to setOf("m")), store.managedCustomProviderAllowedModels())
        // Without its own key, the managed key ids are every provider with a stored key.
        assertEquals(setOf("openai", "llmcode"), SettingsReader(store, 9).invoke())
        // An explicitly stored empty set of managed key ids replaces the fallback to every stored
        // key.
        store.prefs.edit { putStringSet("managed_provider_api_key_ids", emptySet()) }
        assertEquals(emptySet<String>(), SettingsReader(store, 9).invoke())
    }
}
