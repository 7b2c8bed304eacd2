/*
 * The on-device speech language models as the settings screens see them: per model key its state
 * (missing, downloading, ready), the download job that runs in the source's own scope, and the
 * store the model files are kept in. The voice part provides the source (the Koin graph passes its
 * DownloadService) and does the downloading; the settings view model starts it and shows its state.
 */
package app.language

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/** A speech language, by its language code ("en", "de"). */
data class VoiceSettings(val id: String)

sealed interface ModelState
object ModelMissing : ModelState
data class ModelDownloading(val progress: Float?) : ModelState
object ModelReady : ModelState

object LanguageDefaults {
    /** The store key of [language]'s model. */
    fun keyFor(language: VoiceSettings): String = language.id
}

interface LanguageModelStore {
    fun fileFor(key: String): File
    fun exists(key: String): Boolean
}

interface LanguageSource {
    /** Model state by model key. */
    val state: StateFlow<Map<String, ModelState>>
    var job: Job?
    val scope: CoroutineScope
    val store: LanguageModelStore

    /** Fetches [language]'s model into the store under [key], reporting progress in [state]. */
    suspend fun download(language: VoiceSettings, key: String)

    /** Records [language]'s model as [status], e.g. missing once its files are deleted. */
    fun setStatus(language: VoiceSettings, status: ModelState)
}
