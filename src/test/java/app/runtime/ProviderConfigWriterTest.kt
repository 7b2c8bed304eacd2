/*
 * Checks that ProviderConfigWriter merges the custom providers kept in the app's settings store
 * into an existing opencode.json under a temporary home, and that it removes only what it added
 * itself. Each test seeds the file and the store, calls writeConfig, then reads the "provider"
 * object back through the providers helper. The store is the application's shared settings, so
 * entries saved in one step are what the next writeConfig sees.
 */
package app.runtime

import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProviderConfigWriterTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * This is the same store the writer reads, so saves made here change what writeConfig writes.
     */
    private val store = ApplicationProvider.getApplicationContext<AndCodeApplication>().settings
    private val writer = ProviderConfigWriter(store)

    /**
     * Returns only the "provider" object; getValue throws if the file has no such key.
     */
    private fun providers(file: File): JsonObject =
        Json.parseToJsonElement(file.readText()).jsonObject.getValue("provider").jsonObject

    @Test fun mergesStoredProvidersIntoOpencodeJsonAndRetiresDroppedOnes() {
        val home = tmp.root
        // The config path sits under root/.config/opencode beneath the home directory passed to
        // writeConfig.
        val file = File(home, "root/.config/opencode/opencode.json")
        file.parentFile.mkdirs()
        // Seeds a hand-written provider "mine", a hand-added model "hand" under llmcode and an
        // unrelated "theme" key, none of which the writer may drop.
        file.writeText("""{"theme":"x","provider":{"mine":{"name":"Mine"},"llmcode":{"models":{"hand":{}}}}}""")
        store.saveCustomProviderEntries(listOf(
            CustomProviderDefinition("llmcode", "LLMcode", "https://gateway.example/v1", listOf("a", "b")),
            CustomProviderDefinition("other", "Other", "http://127.0.0.1:9/v1", listOf("m")),
        ))
        writer.writeConfig(home)
        var written = providers(file)
        assertEquals(setOf("mine", "llmcode", "other"), written.keys)
        // Stored models a and b are merged beside the hand-added model instead of replacing the
        // models object.
        assertEquals(setOf("a", "b", "hand"), written.getValue("llmcode").jsonObject.getValue("models").jsonObject.keys)
        assertEquals("https://gateway.example/v1",
            written.getValue("llmcode").jsonObject.getValue("options").jsonObject.getValue("baseURL").toString().trim('"'))
        // Top-level keys outside "provider" are carried over unchanged.
        assertTrue(Json.parseToJsonElement(file.readText()).jsonObject.containsKey("theme"))

        // A model dropped from a stored entry and a provider dropped from the store leave the
        // file; what was added by hand stays.
        writer.entriesSaver(listOf(CustomProviderDefinition("llmcode", "LLMcode", "https://gateway.example/v1", listOf("a"))))
        writer.writeConfig(home)
        written = providers(file)
        assertEquals(setOf("mine", "llmcode"), written.keys)
        assertEquals(setOf("a", "hand"), written.getValue("llmcode").jsonObject.getValue("models").jsonObject.keys)

        // After removeLlmcodeEntries, the next write drops every provider the store managed and
        // keeps only the hand-made one, and the managed-name set comes back empty.
        writer.removeLlmcodeEntries()
        writer.writeConfig(home)
        assertEquals(setOf("mine"), providers(file).keys)
        assertEquals(emptySet<String>(), store.managedCustomProviderNames())
    }

    @Test fun leavesAnInvalidConfigUntouched() {
        val file = File(tmp.root, "root/.config/opencode/opencode.json")
        file.parentFile.mkdirs()
        file.writeText("{broken")
        store.saveCustomProviderEntries(listOf(CustomProviderDefinition("p", "P", "http://127.0.0.1:9/v1", listOf("m"))))
        // Unparseable JSON makes writeConfig throw with this exact message.
        val e = assertThrows(IllegalStateException::class.java) { writer.writeConfig(tmp.root) }
        assertEquals("Existing opencode.json is invalid and was not modified", e.message)
        assertEquals("{broken", file.readText())
        // The file keeps its bytes, no temporary file is left beside it, and the store records no
        // managed names.
        assertFalse(File(file.parentFile, "opencode.json.tmp").exists())
        assertEquals(emptySet<String>(), store.managedCustomProviderNames())
    }
}
