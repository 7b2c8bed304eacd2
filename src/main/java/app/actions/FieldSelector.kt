/*
 * Maps one argument to one result chosen by [caseIndex]: some indices configure a
 * kotlinx.serialization JsonBuilder in place, some parse strings or pick apart network values, and
 * most read a single field from an AppPreferences snapshot. The argument is cast unchecked to the
 * type the index expects, so passing the wrong type throws ClassCastException, and the indices
 * that configure a builder return Unit.
 */
package app.actions

import android.net.LinkAddress
import android.net.LinkProperties
import android.util.Log
import com.dalvaro.andcode.core.api.PullRequestRef
import kotlinx.serialization.json.JsonBuilder
import preferences.AppPreferences
import security.NoOpSharedPreferences
import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.serializerOrNull

/** Single-argument callbacks, [caseIndex] selecting which one: Json configuration, small parsers and preference field selectors. */
@OptIn(InternalSerializationApi::class)
class FieldSelector(val caseIndex: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        val value = value
        return when (caseIndex) {
            0 -> {
                (value as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    isLenient = true
                    encodeDefaults = true
                }
                Unit
            }

            1 -> (value as KClass<*>).serializerOrNull()

            2 -> (value as LinkProperties).linkAddresses.asSequence()

            3 -> (value as LinkAddress).address

            4 -> {
                (value as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    isLenient = true
                    encodeDefaults = true
                }
                Unit
            }

            // Keeps the part before the first semicolon, trimmed; for example, "text/html;
            // charset=utf-8" becomes "text/html", and a string without a semicolon is only
            // trimmed.
            5 -> (value as String).substringBefore(';').trim()

            // Unlike the other builder cases, this one leaves isLenient at its default of false,
            // so input must be strict JSON.
            6 -> {
                (value as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                }
                Unit
            }

            7 -> {
                (value as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    isLenient = true
                    encodeDefaults = true
                }
                Unit
            }

            8 -> {
                // Parses "<directory>\t<owner>/<repo>#<number>" into a directory and pull request pair.
                val line = value as String
                // No tab, or a tab at index 0 (which would leave the directory empty), gives null.
                val tabIndex = line.indexOf('\t')
                if (tabIndex > 0) {
                    val directory = line.substring(0, tabIndex)
                    val reference = line.substring(tabIndex + 1)
                    // The last '#' splits owner/repo from the number; for example,
                    // "/src/app\towner/repo#42" gives ("/src/app", PullRequestRef("owner", "repo",
                    // 42)), while "owner/repo#x", "a/b/c#1" and "/repo#1" give null.
                    val hashIndex = reference.lastIndexOf('#')
                    val pullRequest = if (hashIndex > 0) {
                        val parts = reference.substring(0, hashIndex).split('/')
                        if (parts.size == 2 && parts.none { it.isBlank() }) {
                            reference
                                .substring(hashIndex + 1)
                                .toIntOrNull()
                                ?.let { PullRequestRef(parts[0], parts[1], it) }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    pullRequest?.let { Pair(directory, it) }
                } else {
                    null
                }
            }

            9 -> {
                (value as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    isLenient = true
                    encodeDefaults = true
                }
                Unit
            }

            10 -> {
                // Covers preferences that could not be opened: it logs an error naming them and
                // returns a NoOpSharedPreferences instead of failing, so callers keep working.
                val name = value as String
                Log.e(
                    "EncryptedPreferences",
                    "Encrypted preferences '$name' are unavailable; settings will not be saved",
                )
                NoOpSharedPreferences()
            }

            // Joins provider and model as "provider/model"; for example, "p1" and "m2" give
            // "p1/m2", and if either id is null the result is null.
            11 -> (value as AppPreferences).let { prefs ->
                prefs.selectedProviderId?.let { provider -> prefs.selectedModelId?.let { model -> "$provider/$model" } }
            }

            12 -> (value as AppPreferences).onboardingCompleted

            13 -> (value as AppPreferences).themeMode

            14 -> (value as AppPreferences).accentColor

            15 -> (value as AppPreferences).dynamicColor

            16 -> (value as AppPreferences).fontScale

            17 -> (value as AppPreferences).editorFontSize

            18 -> (value as AppPreferences).wordWrap

            19 -> (value as AppPreferences).showLineNumbers

            20 -> (value as AppPreferences).keepScreenOn

            21 -> (value as AppPreferences).hapticFeedback

            22 -> (value as AppPreferences).terminalFontSize

            23 -> (value as AppPreferences).notificationsEnabled

            24 -> (value as AppPreferences).autoScrollMessages

            25 -> (value as AppPreferences).pinnedModels.toSet()

            26 -> (value as AppPreferences).showReasoning

            27 -> (value as AppPreferences).showToolOutput

            28 -> (value as AppPreferences).compactMessages

            else -> (value as AppPreferences).sendOnEnter
        }
    }
}
