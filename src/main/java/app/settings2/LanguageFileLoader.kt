/*
 * Reads the named entries from the stored file for a language's key, and returns an empty list
 * when no file exists for that key.
 */
package app.settings2

import app.language.LanguageDefaults
import app.language.VoiceSettings

internal suspend fun loadLanguageFile(
    owner: ProviderSettingsViewModel,
    language: VoiceSettings,
    fileName: String,
): List<String> {
    val source = owner.languageSource
    val key = LanguageDefaults.keyFor(language)
    val file = source.store.fileFor(key)
        .takeIf { source.store.exists(key) }
    return file?.readLanguageEntries(fileName) ?: emptyList()
}
