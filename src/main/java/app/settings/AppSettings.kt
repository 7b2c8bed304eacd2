/*
 * Holds an ordered registry of setting descriptors. Each one pairs a key with its metadata
 * (category, type, range, options, nullability, protection and secrecy) and an accessor that reads
 * the current value from a Preferences instance. The lookup map and the category list are both
 * derived from that list once, when the object is first initialized, so the registry's order fixes
 * the order of the categories. On the write side, helpers resolve a key and reject bad input by
 * throwing IllegalArgumentException: requireDescriptor, then parseNumber with checkRange, or
 * runValidator. On the read side, toJson builds one report per setting, masking secrets and adding
 * current and default values through normalizeValue and toJsonValue.
 */
package app.settings

import locale.LanguageCatalog
import org.json.JSONArray
import org.json.JSONObject

/**
 * The agent-readable / agent-writable preference registry.
 *
 * Settings with a `protectedReason` are reported as not writable; secret settings
 * only report whether a value is set.
 */
object AppSettings {

    /**
     * This list is the only source of settings, and the category comments group entries in the
     * order categories will be reported. An entry with protectedReason is reported by toJson as
     * writable=false, and one with secret=true never has its value reported. Here min and max are
     * read by checkRange and toJson, and options are only echoed by toJson. The language options
     * come from LanguageCatalog.codes, read once when this object initializes. Changing an
     * accessor or a default in Preferences changes what reads and defaults report.
     */
    val descriptors: List<SettingDescriptor> = listOf(
        // --- model ---
        SettingDescriptor(
            key = "selectedModel",
            category = "model",
            description = "Model used for new chats, as \"providerId/modelId\" (e.g. \"anthropic/claude-sonnet-4\"). null clears the pick.",
            type = ValueType.STRING,
            nullable = true,
            accessor = { it.selectedModel },
            validator = ModelKeyValidator,
        ),
        SettingDescriptor(
            key = "selectedAgent",
            category = "model",
            description = "Primary agent used for new chats (build, plan, ...). null follows the default.",
            type = ValueType.STRING,
            nullable = true,
            accessor = { it.agentId },
        ),
        SettingDescriptor(
            key = "favoriteModelKeys",
            category = "model",
            description = "Favorite models, each \"providerId/modelId\". Shown first in the model picker.",
            type = ValueType.STRING_LIST,
            accessor = { it.favoriteModels },
            validator = ModelKeyValidator,
        ),
        SettingDescriptor(
            key = "hiddenModelKeys",
            category = "model",
            description = "Models hidden from the model picker, each \"providerId/modelId\".",
            type = ValueType.STRING_LIST,
            accessor = { it.hiddenModels },
            validator = ModelKeyValidator,
        ),
        // --- appearance ---
        SettingDescriptor(
            key = "theme",
            category = "appearance",
            description = "Color theme. \"dynamic\" (Material You) falls back to \"auto\" before Android 12.",
            type = ValueType.ENUM,
            options = listOf("dark", "light", "zinc", "midnight", "claude", "ghostty", "auto", "dynamic"),
            accessor = { it.theme },
        ),
        SettingDescriptor(
            key = "uiFontSize",
            category = "appearance",
            description = "UI font size in sp.",
            type = ValueType.INTEGER,
            min = 12.0,
            max = 22.0,
            accessor = { it.uiFontSize },
        ),
        SettingDescriptor(
            key = "codeFontSize",
            category = "appearance",
            description = "Code font size in sp.",
            type = ValueType.INTEGER,
            min = 10.0,
            max = 20.0,
            accessor = { it.codeFontSize },
        ),
        SettingDescriptor(
            key = "syntaxTheme",
            category = "appearance",
            description = "Syntax highlighting theme for code blocks and the code viewer.",
            type = ValueType.ENUM,
            options = listOf("one-dark", "monokai", "github-dark", "solarized-dark"),
            accessor = { it.syntaxTheme },
        ),
        SettingDescriptor(
            key = "hapticsEnabled",
            category = "appearance",
            description = "Gentle vibrations on send, approvals, saves, pinning and long-presses.",
            type = ValueType.BOOLEAN,
            accessor = { it.hapticsEnabled },
        ),
        SettingDescriptor(
            key = "language",
            category = "appearance",
            description = "App language. Takes effect the next time the app UI is recreated.",
            type = ValueType.ENUM,
            options = LanguageCatalog.codes,
            accessor = { it.language },
        ),
        // --- chat ---
        SettingDescriptor(
            key = "toolCallDetailLevel",
            category = "chat",
            description = "How much of each tool call the chat shows.",
            type = ValueType.ENUM,
            options = listOf("detailed", "overview"),
            accessor = { it.toolCallDetailLevel },
        ),
        SettingDescriptor(
            key = "autoExpandReasoning",
            category = "chat",
            description = "Expand reasoning blocks automatically.",
            type = ValueType.BOOLEAN,
            accessor = { it.autoExpandReasoning },
        ),
        SettingDescriptor(
            key = "sendBehavior",
            category = "chat",
            description = "What sending a message does while the agent is still running: interrupt it, or queue the message.",
            type = ValueType.ENUM,
            options = listOf("interrupt", "queue"),
            accessor = { it.sendBehavior },
        ),
        SettingDescriptor(
            key = "enterToSend",
            category = "chat",
            description = "Enter sends the message (hardware keyboards).",
            type = ValueType.BOOLEAN,
            accessor = { it.enterToSend },
        ),
        SettingDescriptor(
            key = "codexFastMode",
            category = "chat",
            description = "Codex fast mode. null follows each model's default.",
            type = ValueType.BOOLEAN,
            nullable = true,
            accessor = { it.codexFastMode },
        ),
        // --- sessions ---
        SettingDescriptor(
            key = "pinnedSessionIds",
            category = "sessions",
            description = "Pinned chat session ids.",
            type = ValueType.STRING_LIST,
            accessor = { it.pinnedSessions },
        ),
        SettingDescriptor(
            key = "autoArchiveStaleEnabled",
            category = "sessions",
            description = "Archive chats that have been idle for autoArchiveStaleDays.",
            type = ValueType.BOOLEAN,
            accessor = { it.autoArchiveStaleEnabled },
        ),
        SettingDescriptor(
            key = "autoArchiveStaleDays",
            category = "sessions",
            description = "Idle days before a chat is auto-archived.",
            type = ValueType.INTEGER,
            min = 1.0,
            max = 180.0,
            accessor = { it.autoArchiveStaleDays },
        ),
        SettingDescriptor(
            key = "autoArchiveMaxSessionsEnabled",
            category = "sessions",
            description = "Archive the oldest chats beyond autoArchiveMaxSessions.",
            type = ValueType.BOOLEAN,
            accessor = { it.autoArchiveMaxSessionsEnabled },
        ),
        SettingDescriptor(
            key = "autoArchiveMaxSessions",
            category = "sessions",
            description = "How many chats to keep before the oldest are auto-archived.",
            type = ValueType.INTEGER,
            min = 5.0,
            max = 500.0,
            accessor = { it.autoArchiveMaxSessions },
        ),
        // --- runtime ---
        SettingDescriptor(
            key = "localRuntimeIdleStopEnabled",
            category = "runtime",
            description = "Stop the on-device runtime after it has been idle in the background (saves battery).",
            type = ValueType.BOOLEAN,
            accessor = { it.localRuntimeIdleStopEnabled },
        ),
        // --- voice ---
        SettingDescriptor(
            key = "ttsEnabled",
            category = "voice",
            description = "Read agent replies aloud.",
            type = ValueType.BOOLEAN,
            accessor = { it.ttsEnabled },
        ),
        SettingDescriptor(
            key = "ttsProvider",
            category = "voice",
            description = "Text-to-speech engine.",
            type = ValueType.ENUM,
            options = listOf("android", "openai", "elevenlabs"),
            accessor = { it.ttsProvider },
        ),
        SettingDescriptor(
            key = "ttsAndroidEngine",
            category = "voice",
            description = "Package name of the Android TTS engine. null uses the system default.",
            type = ValueType.STRING,
            nullable = true,
            accessor = { it.ttsAndroidEngine },
        ),
        SettingDescriptor(
            key = "ttsSpeechRate",
            category = "voice",
            description = "Speech rate multiplier.",
            type = ValueType.NUMBER,
            min = 0.5,
            max = 2.0,
            accessor = { it.ttsSpeechRate },
        ),
        SettingDescriptor(
            key = "ttsPitch",
            category = "voice",
            description = "Speech pitch multiplier.",
            type = ValueType.NUMBER,
            min = 0.5,
            max = 2.0,
            accessor = { it.ttsPitch },
        ),
        SettingDescriptor(
            key = "ttsOpenAiApiKey",
            category = "voice",
            description = "OpenAI API key for text-to-speech. Write-only: reads only report whether a key is set.",
            type = ValueType.STRING,
            secret = true,
            accessor = { it.ttsOpenAiApiKey },
        ),
        SettingDescriptor(
            key = "ttsOpenAiVoice",
            category = "voice",
            description = "OpenAI TTS voice name.",
            type = ValueType.STRING,
            accessor = { it.ttsOpenAiVoice },
        ),
        SettingDescriptor(
            key = "ttsOpenAiModel",
            category = "voice",
            description = "OpenAI TTS model id.",
            type = ValueType.STRING,
            accessor = { it.ttsOpenAiModel },
        ),
        SettingDescriptor(
            key = "ttsElevenLabsApiKey",
            category = "voice",
            description = "ElevenLabs API key. Write-only: reads only report whether a key is set.",
            type = ValueType.STRING,
            secret = true,
            accessor = { it.ttsElevenLabsApiKey },
        ),
        SettingDescriptor(
            key = "ttsElevenLabsVoiceId",
            category = "voice",
            description = "ElevenLabs voice id.",
            type = ValueType.STRING,
            accessor = { it.ttsElevenLabsVoiceId },
        ),
        SettingDescriptor(
            key = "ttsElevenLabsModel",
            category = "voice",
            description = "ElevenLabs model id.",
            type = ValueType.STRING,
            accessor = { it.ttsElevenLabsModel },
        ),
        SettingDescriptor(
            key = "ttsBargeInEnabled",
            category = "voice",
            description = "Let the user interrupt speech by talking.",
            type = ValueType.BOOLEAN,
            accessor = { it.ttsBargeInEnabled },
        ),
        SettingDescriptor(
            key = "continuousConversation",
            category = "voice",
            description = "Keep listening after each spoken reply.",
            type = ValueType.BOOLEAN,
            accessor = { it.continuousConversation },
        ),
        SettingDescriptor(
            key = "liveTranscriptEnabled",
            category = "voice",
            description = "Show a live transcript overlay while dictating.",
            type = ValueType.BOOLEAN,
            accessor = { it.liveTranscriptEnabled },
        ),
        SettingDescriptor(
            key = "wakeWordEnabled",
            category = "voice",
            description = "Always-on wake word listening.",
            type = ValueType.BOOLEAN,
            protectedReason =
                "Needs the microphone permission and service start: turn it on in the LLMcode app (Settings > Voice).",
            accessor = { it.wakeWordEnabled },
        ),
        SettingDescriptor(
            key = "wakeWordPhrase",
            category = "voice",
            description = "Wake phrase.",
            type = ValueType.STRING,
            accessor = { it.wakeWordPhrase },
        ),
        SettingDescriptor(
            key = "wakeWordSensitivity",
            category = "voice",
            description = "Wake word sensitivity, 0 (strict) to 1 (loose).",
            type = ValueType.NUMBER,
            min = 0.0,
            max = 1.0,
            accessor = { it.wakeWordSensitivity },
        ),
        SettingDescriptor(
            key = "wakeWordModelLanguage",
            category = "voice",
            description = "Language of the offline wake word model. null follows the app language.",
            type = ValueType.STRING,
            nullable = true,
            accessor = { it.wakeWordModelLanguage },
        ),
        // --- security ---
        SettingDescriptor(
            key = "autoAcceptPermissions",
            category = "security",
            description = "Auto-approve every tool permission request from agents.",
            type = ValueType.BOOLEAN,
            protectedReason = "Security-sensitive: only the user can change this, in the LLMcode app (Settings).",
            accessor = { it.autoAcceptPermissions },
        ),
        SettingDescriptor(
            key = "guestBrowserAgentControlEnabled",
            category = "security",
            description = "Let agents drive the Guest Browser (and preview public https pages).",
            type = ValueType.BOOLEAN,
            protectedReason = "Security-sensitive: only the user can change this, in the LLMcode app (Settings).",
            accessor = { it.guestBrowserAgentControlEnabled },
        ),
        SettingDescriptor(
            key = "androidDeviceControlEnabled",
            category = "security",
            description = "Let agents invoke on-device Android operations through the built-in Android MCP server.",
            type = ValueType.BOOLEAN,
            protectedReason = "Security-sensitive: only the user can change this, in the LLMcode app (Settings).",
            accessor = { it.androidDeviceControlEnabled },
        ),
        SettingDescriptor(
            key = "androidApkInstallEnabled",
            category = "security",
            description = "Let agents install APKs on this device over Wireless Debugging (no on-device confirmation).",
            type = ValueType.BOOLEAN,
            protectedReason = "Security-sensitive: only the user can change this, in the LLMcode app (Settings).",
            accessor = { it.androidApkInstallEnabled },
        ),
        SettingDescriptor(
            key = "analyticsEnabled",
            category = "security",
            description = "Send anonymous usage analytics and crash reports.",
            type = ValueType.BOOLEAN,
            protectedReason = "Security-sensitive: only the user can change this, in the LLMcode app (Settings).",
            accessor = { it.analyticsEnabled },
        ),
    )

    /**
     * associateBy keeps the last descriptor for a repeated key. A duplicate key would therefore
     * leave both entries in descriptors and in the reports, but lookups would only ever reach the
     * later one.
     */
    val descriptorsByKey: Map<String, SettingDescriptor> =
        descriptors.associateBy { it.key }

    /** Distinct categories, in registry order. */
    val categories: List<String> = descriptors.map { it.category }.distinct()

    /** Runs the descriptor's validator, if any, and throws its error message. */
    fun runValidator(descriptor: SettingDescriptor, value: String) {
        // A validator is called with the raw string and returns null to accept it or an error text
        // to reject it. Descriptors without one accept any string here.
        val validator = descriptor.validator
        if (validator != null) {
            // The validator's own text is appended after the quoted value. For key "selectedModel"
            // and value "x", the message reads selectedModel: "x" followed by a space and the
            // validator's text.
            val error = validator(value)
            if (error != null) {
                // Thrown as IllegalArgumentException, the same type used by requireDescriptor,
                // checkRange and parseNumber, so callers can handle every rejected write in one
                // place.
                throw IllegalArgumentException("${descriptor.key}: \"$value\" $error")
            }
        }
    }

    /** The value a fresh [Preferences] holds for this setting. */
    fun defaultValue(descriptor: SettingDescriptor): Any? =
        normalizeValue(descriptor.accessor(Preferences()))

    /**
     * Lookup is an exact, case-sensitive match on the registry key. Anything else throws with a
     * hint naming settings_list, so the caller can discover the valid keys.
     */
    fun requireDescriptor(key: String): SettingDescriptor =
        descriptorsByKey[key]
            ?: throw IllegalArgumentException("unknown setting: $key (call settings_list for the available keys)")

    /**
     * Both bounds are inclusive, and a null bound leaves that side open. For uiFontSize (12 to
     * 22), 22 passes but 23 fails with "uiFontSize must be between 12 and 22".
     */
    fun checkRange(descriptor: SettingDescriptor, value: Double) {
        val min = descriptor.min
        // The two checks are computed separately so that either bound alone can be missing without
        // the other being skipped.
        val belowMin = min != null && value < min
        val max = descriptor.max
        val aboveMax = max != null && value > max
        // require throws IllegalArgumentException, and the message lambda only runs on failure, so
        // the formatting below costs nothing for valid values.
        require(!belowMin && !aboveMax) {
            // Whole-number bounds are printed without a fraction.
            val minText = if (min == null) {
                "-inf"
            } else if (min == Math.rint(min)) {
                // Math.rint(min) equals min only for whole numbers. A bound of 12.0 prints as "12"
                // rather than "12.0".
                min.toLong().toString()
            } else {
                // Fractional bounds keep Double's own text, so ttsSpeechRate's lower bound prints
                // as "0.5", giving "between 0.5 and 2".
                min.toString()
            }
            // The max bound is formatted by the same rule as the min bound, so mixed bounds such
            // as 0.5 and 2.0 print as "0.5" and "2".
            val maxText = if (max == null) {
                "inf"
            } else if (max == Math.rint(max)) {
                // toLong is exact here because rint has just shown the value is whole, and every
                // bound in the registry lies far inside the Long range.
                max.toLong().toString()
            } else {
                // Non-whole maximums fall through to Double.toString, just as non-whole minimums
                // do.
                max.toString()
            }
            "${descriptor.key} must be between $minText and $maxText"
        }
    }

    /** Converts a setting value into something [JSONObject] can hold. */
    fun toJsonValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        // Through the decimal text, so a float like 0.7f reports as 0.7.
        is Float -> value.toString().toDouble()
        is Collection<*> -> JSONArray(value.toList())
        else -> value
    }

    /** Sets are reported as sorted lists of strings. */
    fun normalizeValue(value: Any?): Any? =
        if (value is Set<*>) value.map { it.toString() }.sorted() else value

    /**
     * Accepts any Number, or a String that is trimmed before parsing, so " 1.5 " becomes 1.5.
     * Booleans, null, lists and unparseable text all fall to null and throw "<key> must be a
     * number". The result is a Double even for INTEGER settings, and checkRange compares it as a
     * Double.
     */
    fun parseNumber(descriptor: SettingDescriptor, value: Any?): Double {
        val number = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
        return number?.takeIf { it.isFinite() }
            ?: throw IllegalArgumentException("${descriptor.key} must be a number")
    }

    /**
     * Builds the report for one setting from the descriptor's fixed metadata plus the live values
     * read from prefs. Each call for a non-secret setting also builds a fresh Preferences to
     * compute the default.
     */
    fun toJson(descriptor: SettingDescriptor, prefs: Preferences): JSONObject {
        // writable is derived only from whether protectedReason is null. Protected settings such
        // as autoAcceptPermissions still report their value, but are marked not writable.
        val json = JSONObject()
            .put("key", descriptor.key)
            .put("category", descriptor.category)
            .put("description", descriptor.description)
            .put("type", descriptor.type.wireName)
            .put("nullable", descriptor.nullable)
            .put("writable", descriptor.protectedReason == null)
        // The options key is omitted for non-enum settings rather than sent as an empty array.
        if (descriptor.options.isNotEmpty()) {
            json.put("options", JSONArray(descriptor.options))
        }
        // Bounds are written as Doubles (12.0 for uiFontSize), and only when present. This differs
        // from the whole-number text used in checkRange's error message.
        descriptor.min?.let { json.put("min", it) }
        descriptor.max?.let { json.put("max", it) }
        // The reason is included only for protected settings, so the reader can tell the user
        // where the setting can be changed.
        descriptor.protectedReason?.let { json.put("protectedReason", it) }
        // A secret report carries secret=true, isSet and a null value, and has no default field at
        // all.
        if (descriptor.secret) {
            // Secret values are never returned, only whether one is set.
            val current = descriptor.accessor(prefs) as? String
            // value is always JSON null for secrets, so the key stays present in the same shape as
            // other reports.
            json.put("secret", true).put("isSet", current.orEmpty().isNotEmpty()).put("value", JSONObject.NULL)
        } else {
            // normalizeValue turns Set values, such as pinnedSessionIds, into sorted string lists.
            // Two reads of an unchanged set therefore give identical arrays, and toJsonValue then
            // wraps them in a JSONArray.
            json.put("value", toJsonValue(normalizeValue(descriptor.accessor(prefs))))
            // The default goes through the same normalize-then-convert path as the value, so the
            // two can be compared directly. For example, a float default reports the same decimal
            // text as a float value.
            json.put("default", toJsonValue(defaultValue(descriptor)))
        }
        // The returned object is new on every call and is not cached, so the caller may modify it
        // freely.
        return json
    }
}
