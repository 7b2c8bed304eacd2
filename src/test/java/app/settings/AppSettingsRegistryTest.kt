/*
 * Checks the AppSettings registry: each descriptor rendered to JSON for a Preferences value, and
 * the validation helpers used when a setting is changed by key. report maps each descriptor key to
 * its JSON, so the tests can read fields such as value, default, min, options, secret, isSet,
 * writable and protectedReason. The second test exercises requireDescriptor, parseNumber,
 * checkRange and runValidator, including the exact error messages they raise.
 */
package app.settings

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsRegistryTest {
    /**
     * Renders every registered descriptor against the same prefs, keyed by descriptor key.
     */
    private fun report(prefs: Preferences): Map<String, JSONObject> =
        AppSettings.descriptors.associate { it.key to AppSettings.toJson(it, prefs) }

    @Test fun listsEverySettingAsJsonWithSecretsMasked() {
        val prefs = Preferences(
            providerId = "anthropic", modelId = "claude-sonnet-4", ttsOpenAiApiKey = "sk-secret",
            pinnedSessions = setOf("s2", "s1"), wakeWordSensitivity = 0.7f,
        )
        val all = report(prefs)
        // The registry holds 44 settings, and the categories come back in this fixed order.
        assertEquals(44, all.size)
        assertEquals(listOf("model", "appearance", "chat", "sessions", "runtime", "voice", "security"), AppSettings.categories)

        val key = all.getValue("ttsOpenAiApiKey")
        // A secret reports only whether it is set: its value is null, it has no default, and the
        // raw key appears nowhere in its JSON.
        assertTrue(key.getBoolean("secret") && key.getBoolean("isSet"))
        assertTrue(key.isNull("value"))
        assertFalse(key.has("default"))
        assertFalse(key.toString().contains("sk-secret"))
        // An unset secret reads isSet false.
        assertFalse(all.getValue("ttsElevenLabsApiKey").getBoolean("isSet"))

        // The selected model is rendered as providerId/modelId from the two separate fields, with
        // a null default.
        assertEquals("anthropic/claude-sonnet-4", all.getValue("selectedModel").getString("value"))
        assertTrue(all.getValue("selectedModel").isNull("default"))
        // Pinned sessions given as s2, s1 come out sorted as s1, s2.
        assertEquals(JSONArray(listOf("s1", "s2")).toString(), all.getValue("pinnedSessionIds").getJSONArray("value").toString())
        // The float 0.7f must read back as exactly 0.7 when taken as a double.
        assertEquals(0.7, all.getValue("wakeWordSensitivity").getDouble("value"), 0.0)
        assertEquals(12.0, all.getValue("uiFontSize").getDouble("min"), 0.0)
        assertEquals("system", all.getValue("language").getString("default"))
        assertEquals(JSONArray(listOf("system", "en", "ru")).toString(), all.getValue("language").getJSONArray("options").toString())
        assertFalse(all.getValue("theme").has("protectedReason"))

        // autoAcceptPermissions is not writable and gives a reason starting with
        // "Security-sensitive", while theme stays writable and has no reason.
        val protected = all.getValue("autoAcceptPermissions")
        assertFalse(protected.getBoolean("writable"))
        assertTrue(protected.getString("protectedReason").startsWith("Security-sensitive"))
        assertTrue(all.getValue("theme").getBoolean("writable"))
    }

    @Test fun rejectsUnknownKeysBadNumbersOutOfRangeValuesAndBadModelKeys() {
        val unknown = assertThrows(IllegalArgumentException::class.java) { AppSettings.requireDescriptor("nope") }
        assertEquals("unknown setting: nope (call settings_list for the available keys)", unknown.message)

        val font = AppSettings.requireDescriptor("uiFontSize")
        // parseNumber accepts a string with surrounding spaces, and 22 is within range, so neither
        // call throws.
        AppSettings.checkRange(font, AppSettings.parseNumber(font, " 22 "))
        // The upper bound 22 is allowed, while 23 is rejected with this message.
        val tooBig = assertThrows(IllegalArgumentException::class.java) { AppSettings.checkRange(font, 23.0) }
        assertEquals("uiFontSize must be between 12 and 22", tooBig.message)
        val rate = AppSettings.requireDescriptor("ttsSpeechRate")
        assertEquals("ttsSpeechRate must be between 0.5 and 2",
            assertThrows(IllegalArgumentException::class.java) { AppSettings.checkRange(rate, 0.4) }.message)
        // For a descriptor with only a min, the message prints the missing upper bound as "inf".
        val openAbove = SettingDescriptor("k", "c", "d", ValueType.INTEGER, min = 1.0, accessor = { null })
        assertEquals("k must be between 1 and inf",
            assertThrows(IllegalArgumentException::class.java) { AppSettings.checkRange(openAbove, 0.0) }.message)
        // Non-numeric strings, booleans, null and NaN all fail with the same message.
        for (bad in listOf<Any?>("abc", true, null, Double.NaN)) {
            assertEquals("uiFontSize must be a number",
                assertThrows(IllegalArgumentException::class.java) { AppSettings.parseNumber(font, bad) }.message)
        }

        val model = AppSettings.requireDescriptor("selectedModel")
        // A key with more than one slash passes, while a key with no slash or with an empty
        // provider or model side fails.
        AppSettings.runValidator(model, "openrouter/anthropic/claude")
        for (bad in listOf("claude", "/m", "p/")) {
            val e = assertThrows(IllegalArgumentException::class.java) { AppSettings.runValidator(model, bad) }
            assertEquals("selectedModel: \"$bad\" is not a \"providerId/modelId\" key", e.message)
        }
        // hiddenModelKeys and favoriteModelKeys are checked against the same providerId/modelId
        // form.
        AppSettings.runValidator(AppSettings.requireDescriptor("hiddenModelKeys"), "p/m")
        assertThrows(IllegalArgumentException::class.java) {
            AppSettings.runValidator(AppSettings.requireDescriptor("favoriteModelKeys"), "nokey")
        }
    }
}
